package com.bridavan.elmscantoyota;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class CommandEditorListener implements TextView.OnEditorActionListener {

    final LogFragment fragment;

    CommandEditorListener(LogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The keyboard's send or done action, or Enter pressed down, sends the input; other actions
     * are left to the editor.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            fragment.sendCommand(v.getText().toString());
            return true;
        }
        return false;
    }
}
