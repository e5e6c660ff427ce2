package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that tells its listener about every touch made on it or on any of its children
 * (the idle timers of the kiosk and the sign-out use it); the touch itself goes on as usual.
 */
public class UserInterceptFrameLayout extends FrameLayout {

    public interface UserActionListener {
        void onUserAction();
    }

    private UserActionListener mUserActionListener;

    public UserInterceptFrameLayout(Context context) {
        super(context);
    }

    public UserInterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserInterceptFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUserActionListener(UserActionListener listener) {
        mUserActionListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mUserActionListener != null) {
            mUserActionListener.onUserAction();
        }
        return super.onInterceptTouchEvent(ev);
    }
}
