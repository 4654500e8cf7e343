/*
 * Runs when each swipe-dismiss animation ends and completes all pending dismisses together once
 * the last running animation has finished. It shares a reference count, a pending list and the
 * list view with SwipeDismissTouchListener. The final callback sorts the pending entries, reports
 * all their positions to dismissCallbacks in one call, and restores each dismissed view's alpha,
 * offset and height. It then sends a cancel touch event to the list and clears the pending list.
 */
package com.bridavan.elmscantoyota;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collections;

class DismissAnimationEndListener extends AnimatorListenerAdapter {
    final SwipeDismissTouchListener listener;
    final int originalHeight;
    
    DismissAnimationEndListener(SwipeDismissTouchListener listener, int originalHeight){
        this.listener = listener;
        this.originalHeight = originalHeight;
    }
    
    @Override
    public void onAnimationEnd(Animator animation){
        // Every finishing animation decrements the shared counter. Only the one that brings it to
        // zero runs the batch, so three overlapping swipes give a single onDismiss call with three
        // positions.
        --listener.dismissAnimationRefCount;
        if (listener.dismissAnimationRefCount == 0) {
            // No active animations, process all pending dismisses.
            Collections.sort(listener.pendingDismisses);

            int[] dismissPositions = new int[listener.pendingDismisses.size()];
            // Positions are copied in the sorted order of PendingDismissData, which must be
            // Comparable for Collections.sort to compile.
            for (int i = listener.pendingDismisses.size() - 1; i >= 0; i--) {
                dismissPositions[i] = listener.pendingDismisses.get(i).position;
            }
            
            listener.dismissCallbacks.onDismiss(listener.listView, dismissPositions);

            // Reset down position
            listener.downPosition = ListView.INVALID_POSITION;

            // Reset view presentation
            for (SwipeDismissTouchListener.PendingDismissData pendingDismiss : listener.pendingDismisses) {
                pendingDismiss.view.setAlpha(1f);
                pendingDismiss.view.setTranslationX(0);
                ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();
                // Every view in the batch gets the height this listener was built with, not each
                // view's own earlier height.
                lp.height = originalHeight;
                pendingDismiss.view.setLayoutParams(lp);
            }

            // Send a cancel event
            long time = SystemClock.uptimeMillis();
            // The synthetic ACTION_CANCEL resets any touch tracking the list still holds after
            // rows have been removed.
            MotionEvent cancelEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            listener.listView.dispatchTouchEvent(cancelEvent);

            // The list is cleared only after the views have been reset, so the next batch starts
            // empty.
            listener.pendingDismisses.clear();
        }
    }

}
