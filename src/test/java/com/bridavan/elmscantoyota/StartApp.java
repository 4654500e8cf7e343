package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-in adapter (stubs/Elm327Stub.java) on a free port, then the app with Robolectric as
 * its host against it, and prints the Main screen after the handshake. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Ui {

    @Test
    public void start() throws Exception {
        MainActivity activity = Ui.connectedActivity(port);
        Ui.handshake(activity);
        System.out.println(((TextView) activity.findViewById(R.id.status_main)).getText());
        int[] labels = {R.id.label_info_row_0, R.id.label_info_row_1, R.id.label_info_row_2, R.id.label_info_row_3, R.id.label_info_row_4};
        int[] values = {R.id.value_info_row_0, R.id.value_info_row_1, R.id.value_info_row_2, R.id.value_info_row_3, R.id.value_info_row_4};
        for (int i = 0; i < labels.length; i++) {
            CharSequence label = ((TextView) activity.findViewById(labels[i])).getText();
            if (label.length() > 0)
                System.out.println(label + ": " + ((TextView) activity.findViewById(values[i])).getText());
        }
        System.out.println("MIL: " + (activity.findViewById(R.id.image_check_engine).getVisibility() == View.VISIBLE ? "on" : "off"));
    }
}
