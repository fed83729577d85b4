/*
 * Keeps the system bars' visibility in step with flags set on the anchor view. The constructor
 * turns the hider's mFlags into show, hide and test masks. show and hide apply a mask and report
 * the change at once. setup must be called for changes the system makes by itself to be reported
 * too. Each report stores the new state and calls the shared visibility listener.
 */
package com.beltetix.android.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system bars through the anchor view's system UI visibility flags.
 */
public class SystemUiHiderHoneycomb extends SystemUiHider {
    private final int showFlags;
    private final int hideFlags;
    private final int testFlags;
    private boolean visible = true;

    public SystemUiHiderHoneycomb(Activity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);
        int show = View.SYSTEM_UI_FLAG_VISIBLE;
        int hide = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        int test = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if ((mFlags & FLAG_FULLSCREEN) != 0) {
            show |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hide |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((mFlags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
            show |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hide |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // The test mask gains the hide-navigation bit, so the bars count as hidden when either
            // low profile or hidden navigation is set.
            test |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        showFlags = show;
        hideFlags = hide;
        testFlags = test;
    }

    @Override
    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(vis -> {
            // The bars are visible only when none of the test mask's bits are set, and only a real
            // change is reported, so a flag change that leaves visibility as it was is ignored.
            boolean nowVisible = (vis & testFlags) == 0;
            if (nowVisible != visible) {
                onVisibilityChanged(nowVisible);
            }
        });
    }

    @Override
    protected boolean isVisible() {
        return visible;
    }

    @Override
    public void show() {
        mAnchorView.setSystemUiVisibility(showFlags);
        onVisibilityChanged(true);
    }

    @Override
    protected void hide() {
        mAnchorView.setSystemUiVisibility(hideFlags);
        onVisibilityChanged(false);
    }

    private void onVisibilityChanged(boolean nowVisible) {
        visible = nowVisible;
        mOnVisibilityChangeListener.onVisibilityChange(nowVisible);
    }
}
