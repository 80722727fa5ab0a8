package io.github.k7767c.adzen;

import android.animation.ValueAnimator;

/** Animation frames of the pull-to-refresh view: kind 0 turns the spinner, kind 1 settles the content. */
final class ScrollAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    private final PullRefreshScrollView view;
    private final int kind;

    ScrollAnimationListener(PullRefreshScrollView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        if (kind == 0) PullRefreshScrollView.spinFrame(view, animator);
        else PullRefreshScrollView.settleFrame(view, animator);
    }
}
