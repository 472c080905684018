/*
 * Turns single taps on RecyclerView items into click callbacks that carry the tapped child view
 * and its adapter position. The gesture detector reports true only when a single tap lifts, and
 * events are never consumed, so scrolling and the children still receive them.
 */
package com.dalvivik.android.smarthome.util2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{
    private OnItemClickListener listener;

    public RecyclerTouchListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Returning true from onSingleTapUp makes the detector's onTouchEvent return true for the
        // event that ends a tap, which fires the click.
        gestureDetector =new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    GestureDetector gestureDetector;

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit checks, the detector only sees events over a child while a
        // listener is set; touches in gaps are ignored.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
        // Returning false leaves each event to the RecyclerView and its children, so the
        // onTouchEvent below is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnItemClickListener{
        void onItemClick(View childView, int position);
    }
}
