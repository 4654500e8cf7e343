/*
 * Turns swipe-to-dismiss off while the user is dragging the list. The swipe listener is disabled
 * only in the touch-scroll state and is enabled again when the list is idle or flinging.
 */
package com.bridavan.elmscantoyota;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener {
    final SwipeDismissTouchListener listener;
    
    ListScrollListener(SwipeDismissTouchListener listener){
        this.listener = listener;
    }
    
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        // Only SCROLL_STATE_TOUCH_SCROLL disables the listener; any other state enables it.
        listener.setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }
}
