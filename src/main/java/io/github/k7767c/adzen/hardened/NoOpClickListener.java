/*
 * Consumes a click without doing anything, for example so that taps on the drawer panel don't
 * reach the backdrop that closes it.
 */
package io.github.k7767c.adzen.hardened;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
  @Override public final void onClick(View ignored) {}
}
