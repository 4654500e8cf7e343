/*
 * Ends one swipe-dismiss animation by passing the animated view and its list position to
 * SwipeDismissTouchListener.performDismiss. The view and position are captured at construction and
 * passed through unchanged.
 */
package com.bridavan.elmscantoyota;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewAnimatorEndListener extends AnimatorListenerAdapter {
    final SwipeDismissTouchListener listener;
    final View view;
    final int position;
    
    ViewAnimatorEndListener(SwipeDismissTouchListener listener, View view, int position){
        this.listener = listener;
        this.view = view;
        this.position = position;
    }
    
    @Override
    public void onAnimationEnd(Animator animator) {
        listener.performDismiss(view, position);
    }

}
