/*
 * Holds one captured window: its package, pixel size, activity name and the targets found in it.
 * Every target list passes through Values.copy in the compact constructor. Target.safe checks
 * whether a target's bounds and flags allow acting on it.
 */
package io.github.k7767c.adzen.engine;

import java.util.List;

public record WindowSnapshot(String packageName, int width, int height,
  List<Target> targets, String activityName) {
  /**
   * Snapshots built without an activity get an empty activity name.
   */
  public WindowSnapshot(String packageName, int width, int height, List<Target> targets) { this(packageName, width, height, targets, ""); }
  public WindowSnapshot {
    targets = Values.copy(targets);
  }
  public record Target(int token, String text, String description, String viewId,
    int left, int top, int right, int bottom, boolean clickable, String className,
    int childCount, int actionToken) {
    public Target(int token, String text, String description, String viewId,
      int left, int top, int right, int bottom, boolean clickable, String className,
      int childCount) { this(token, text, description, viewId, left, top, right, bottom, clickable, className, childCount, -1); }
    public Target(int token, String text, String description, String viewId,
      int left, int top, int right, int bottom, boolean clickable) {
      // The shorter forms default to an empty class name, a child count of -1 and an actionToken
      // of -1, so such a target is actionable only when it is clickable.
      this(token, text, description, viewId, left, top, right, bottom, clickable, "", -1);
    }

    // Actionable, fully on screen, non-empty and covering at most a quarter of the screen.
    public boolean safe(int screenWidth, int screenHeight) {
      int l=this.left, t=this.top, r=this.right, b=this.bottom;
      return (clickable||actionToken>=0) && screenWidth>0 && screenHeight>0 && l>=0 && t>=0
        && r<=screenWidth && b<=screenHeight && r>l && b>t
        && (long)(r-l)*(b-t) <= (long)screenWidth*screenHeight/4L;
    }
  }
}
