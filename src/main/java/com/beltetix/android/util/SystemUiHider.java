/*
 * Hides and shows an activity's system UI around an anchor view; getInstance returns the
 * SystemUiHiderHoneycomb subclass, which callers set up and then show, hide or toggle. Visibility
 * changes go to a listener that is never null.
 */
package com.beltetix.android.util;

import android.app.Activity;
import android.view.View;

public abstract class SystemUiHider {

    /**
     * 6 is 2 | 4, so setting this flag also sets the FLAG_FULLSCREEN bit.
     */
    public static final int FLAG_HIDE_NAVIGATION = 6;
    static final int FLAG_FULLSCREEN = 2;
    static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 1;
    final Activity mActivity;
    private static final SystemUiHider.OnVisibilityChangeListener sDummyListener = new SystemUiHider.OnVisibilityChangeListener() {
        public void onVisibilityChange(boolean visible) {
        }
    };
    final int mFlags;
    final View mAnchorView;
    OnVisibilityChangeListener mOnVisibilityChangeListener;

    SystemUiHider(Activity activity, View anchorView, int flags) {
        // Starts as the no-op listener so subclasses can notify without a null check.
        this.mOnVisibilityChangeListener = sDummyListener;
        this.mActivity = activity;
        this.mAnchorView = anchorView;
        this.mFlags = flags;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHiderHoneycomb(activity, anchorView, flags);
    }

    public abstract void setup();

    public void toggle() {
        if (this.isVisible()) {
            this.hide();
        } else {
            this.show();
        }
    }

    protected abstract boolean isVisible();

    public abstract void show();

    protected abstract void hide();

    public void setOnVisibilityChangeListener(SystemUiHider.OnVisibilityChangeListener listener) {
        // Passing null restores the no-op listener and drops any earlier one.
        if (listener == null) {
            listener = sDummyListener;
        }

        this.mOnVisibilityChangeListener = listener;
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }
}
