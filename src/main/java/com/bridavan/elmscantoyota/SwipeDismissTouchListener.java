/*
 * Handles one touch at a time across a ListView's rows. ACTION_DOWN finds the row under the finger
 * and starts a VelocityTracker, ACTION_MOVE decides once whether the gesture is sideways and then
 * drags and fades the row, and ACTION_UP or ACTION_CANCEL sends the row off or back before reset
 * clears the gesture state. A ListScrollListener made here pauses swiping while the list scrolls.
 * dismissAnimationRefCount and pendingDismisses are left package-visible for the animation end
 * listeners.
 */
package com.bridavan.elmscantoyota;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe-to-dismiss for the rows of a ListView. A row dragged sideways past half the list's width,
 * or flung sideways, slides out (ViewAnimatorEndListener), then collapses in performDismiss
 * (DismissAnimationEndListener hands the batch of positions to the callbacks).
 */
class SwipeDismissTouchListener implements View.OnTouchListener {

    /** Told which rows were swiped away, in ascending position order. */
    interface DismissCallbacks {
        void onDismiss(ListView listView, int[] positions);
    }

    /** A row waiting for the other running dismiss animations to end. */
    static class PendingDismissData implements Comparable<PendingDismissData> {
        final int position;
        final View view;

        PendingDismissData(int position, View view) {
            this.position = position;
            this.view = view;
        }

        @Override
        public int compareTo(PendingDismissData other) {
            // Orders by position, so sorting the pending rows yields the ascending order
            // DismissCallbacks promises.
            return position - other.position;
        }
    }

    final ListView listView;
    final DismissCallbacks dismissCallbacks;
    /**
     * Rows whose collapse has started, filled by performDismiss and collected until the batch is
     * handed over.
     */
    final List<PendingDismissData> pendingDismisses = new ArrayList<>();
    /**
     * Raised by one each time a row starts sliding out in ACTION_UP.
     */
    int dismissAnimationRefCount = 0;
    int downPosition = ListView.INVALID_POSITION;
    private final int slop, minFlingVelocity, maxFlingVelocity;
    private final long animationTime;
    private int viewWidth = 1;
    private float downX, downY;
    private boolean swiping, paused;
    /**
     * Signed slop (plus or minus slop, by the first drag direction), subtracted from the drag so
     * the row does not jump when the swipe is recognised.
     */
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    private View downView;

    SwipeDismissTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum; if that minimum were 50 px/s, a fling would need 800
        // px/s to dismiss a row.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.dismissCallbacks = callbacks;
    }

    /** Turns swiping on or off (off while the list scrolls). */
    void setEnabled(boolean enabled) {
        paused = !enabled;
    }

    /** The scroll listener to set on the list, so a scroll is not taken as a swipe. */
    ListScrollListener makeScrollListener() {
        return new ListScrollListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The width starts at 1 and is read from the list on touch, once it has been laid out; it
        // is read again while the list still reports under 2 pixels.
        if (viewWidth < 2)
            viewWidth = listView.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No tracker is made, so the following moves and the up are ignored.
                if (paused)
                    return false;
                // Finds the touched row.
                Rect rect = new Rect();
                int[] listCoords = new int[2];
                listView.getLocationOnScreen(listCoords);
                // Raw screen coordinates are made relative to the list, because child hit rects
                // are in the list's own coordinates.
                int x = (int) event.getRawX() - listCoords[0];
                int y = (int) event.getRawY() - listCoords[1];
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downView = child;
                        break;
                    }
                }
                // With no row under the finger, no tracker is made and the rest of this gesture is
                // ignored.
                if (downView != null) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // Returning false leaves the down to the list, which keeps its own click and
                // scroll handling.
                return false;

            case MotionEvent.ACTION_CANCEL:
                // No tracker means the down found no row, or the gesture was already reset.
                if (velocityTracker == null)
                    break;
                if (downView != null && swiping) {
                    // Slides the row back.
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null)
                    break;
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Velocity in pixels per second, the same unit as the ViewConfiguration fling
                // limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Example: in a list 1080 wide, a drag of more than 540 pixels dismisses at any
                // speed.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // A fling counts only in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // Only used when dismiss is true, when velocity and drag share a sign.
                    dismissRight = velocityX > 0;
                }
                // getPositionForView can give INVALID_POSITION; such a row is slid back instead,
                // provided it was swiping.
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    // Raised before the slide-out starts; ViewAnimatorEndListener receives the row
                    // and its position.
                    ++dismissAnimationRefCount;
                    downView.animate().translationX(dismissRight ? viewWidth : -viewWidth).alpha(0)
                            .setDuration(animationTime)
                            .setListener(new ViewAnimatorEndListener(this, downView, downPosition));
                } else if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null || paused)
                    break;
                velocityTracker.addMovement(event);
                float moveX = event.getRawX() - downX;
                float moveY = event.getRawY() - downY;
                if (!swiping && Math.abs(moveX) > slop && Math.abs(moveY) < Math.abs(moveX) / 2) {
                    swiping = true;
                    // Example: slop 24 and a 30-pixel move right (with little vertical move) start
                    // a swipe that shows the row shifted 6 pixels.
                    swipingSlop = moveX > 0 ? slop : -slop;
                    // Keeps the list from taking over the rest of the gesture, for instance as a
                    // scroll.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // Cancels the list's own handling of the touch (the row's pressed state).
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(moveX - swipingSlop);
                    // Example: width 1000 and a 250-pixel drag give alpha 0.5; at half the width,
                    // the drag threshold, the row is fully transparent.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(moveX) / viewWidth)));
                    // Consuming the move keeps the list from scrolling under the dragged row.
                    return true;
                }
                break;
        }
        return false;
    }

    private void reset() {
        // Needs a live tracker; each caller has already checked that one exists.
        velocityTracker.recycle();
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    /** Collapses a row that slid out; the last collapse to end delivers the batch. */
    void performDismiss(final View dismissView, int dismissPosition) {
        // The row's height is animated from its measured height down to 1 pixel, written into its
        // layout params on each frame; the starting height goes to DismissAnimationEndListener.
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addListener(new DismissAnimationEndListener(this, originalHeight));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        // Added before the animator starts, so the row is listed by the time the end listener
        // runs.
        pendingDismisses.add(new PendingDismissData(dismissPosition, dismissView));
        animator.start();
    }
}
