/*
 * On click, asks the owning fragment to connect, or shows a short toast instead when no adapter is
 * connected.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.Toast;

class ConnectButtonListener implements View.OnClickListener {

    final MainFragment owner;

    ConnectButtonListener(MainFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View v) {
        //an adapter must be connected first
        if (!owner.callbacks.isConnected())
            owner.callbacks.showToast(owner.getString(R.string.no_adapter_is_connected), Toast.LENGTH_SHORT);
        else owner.connect();
    }
}
