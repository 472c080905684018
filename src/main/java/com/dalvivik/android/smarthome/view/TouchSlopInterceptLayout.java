/*
 * A swipe-to-refresh container that stops claiming a gesture once it has moved sideways more than
 * the system touch slop. This leaves horizontal drags to the child views, while vertical pulls
 * still reach the refresh behaviour.
 */
package com.dalvivik.android.smarthome.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class TouchSlopInterceptLayout extends SwipeRefreshLayout
{
    private int touchSlop;
    /**
     * The x position of the most recent down event, which each move event is measured against.
     */
    private float lastDownX;
    
    public TouchSlopInterceptLayout(Context context)
    {
        super(context);
        
        ViewConfiguration vc = ViewConfiguration.get(context);
        // The slop is scaled for screen density, so the threshold covers the same physical
        // distance on every device.
        touchSlop = vc.getScaledTouchSlop();
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                lastDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, with a slop of 16, a down at x=100 and a move to x=120 gives 20 >
                // 16, so the gesture is not intercepted. A move to x=110 stays within the slop and
                // falls through to the normal check.
                if (Math.abs(event.getX() - lastDownX) > touchSlop)
                {
                    // Moved horizontally beyond the touch slop: don't intercept
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
