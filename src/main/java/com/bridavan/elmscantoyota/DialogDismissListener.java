/*
 * Marks the dialog as cancelled and then dismisses it, so the flag is already set when dismissal
 * runs.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class DialogDismissListener implements View.OnClickListener {

    final MainFragment.Connection_Status_Dialog dialog;

    DialogDismissListener(MainFragment.Connection_Status_Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancelled = true;
        dialog.dismiss();
    }
}
