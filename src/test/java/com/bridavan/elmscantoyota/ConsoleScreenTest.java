/*
 * Robolectric tests of the Console screen on a MainActivity connected through Ui to the inherited
 * port. A typed command is logged with its reply, mode keywords switch diagnostic mode, repeat
 * mode sends again, and the menu exports the log to external storage or clears it. open switches
 * screens through the drawer, and send fills the input and clicks the send button.
 */
package com.bridavan.elmscantoyota;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConsoleScreenTest extends Ui {

    /** Opens the Console from the drawer (entry 4) and returns its log list. */
    private static ListView open(MainActivity a) throws Exception {
        ((ListView) a.findViewById(R.id.drawer_list)).performItemClick(null, 4, 4);
        // The drawer click does not show the screen at once, so the list is read only after
        // Ui.waitFor sees it.
        Ui.waitFor(() -> a.findViewById(R.id.console_list) != null);
        return a.findViewById(R.id.console_list);
    }

    private static String item(ListView log, int i) {
        return (String) log.getAdapter().getItem(i);
    }

    private static void send(MainActivity a, String command) {
        ((EditText) a.findViewById(R.id.command_input)).setText(command);
        a.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void typedCommandIsLoggedWithReply() throws Exception {
        MainActivity a = Ui.connectedActivity(port);
        ListView log = open(a);
        send(a, "ATI");
        // Two entries: the logged command and its reply.
        Ui.waitFor(() -> log.getAdapter().getCount() == 2);
        assertEquals("> ATI", item(log, 0));
        // (?s) lets the dot cross newlines, so other reply lines may sit between the "<" line and
        // the version text.
        assertTrue(item(log, 1).matches("(?s)<\n.*ELM327 v1\\.5"));
        log.performItemClick(null, 0, 0); // the logged command goes back into the input
        assertEquals("ATI", ((EditText) a.findViewById(R.id.command_input)).getText().toString());
    }

    @Test
    public void manualAndAutoInitSwitchModeWithoutSending() throws Exception {
        MainActivity a = Ui.connectedActivity(port);
        ListView log = open(a);
        EditText input = a.findViewById(R.id.command_input);
        input.setText("manualinit");
        // Both SEND here and DONE below act as editor actions that submit the input.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(a.isDiagnosticMode());
        input.setText("AUTOINIT");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(a.isDiagnosticMode());
        // Gives any late work time to post, then runs the main looper's queue before the log is
        // counted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Four entries, the second of them the reply logged for manualinit.
        assertEquals(4, log.getAdapter().getCount());
        assertEquals("<\nAutomatic initialization disabled", item(log, 1));
    }

    @Test
    public void repeatModeSendsAgain() throws Exception {
        MainActivity a = Ui.connectedActivity(port);
        ListView log = open(a);
        ((CheckBox) a.findViewById(R.id.log_checkbox)).setChecked(true);
        send(a, "ATI");
        // At least four, since repeats keep coming; entry 2 is the second send.
        Ui.waitFor(() -> log.getAdapter().getCount() >= 4);
        assertEquals("> ATI", item(log, 2));
    }

    @Test
    public void exportWritesLogAndClearEmptiesIt() throws Exception {
        // Storage is reported mounted so that the export can write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = Ui.connectedActivity(port);
        ListView log = open(a);
        send(a, "ATI");
        Ui.waitFor(() -> log.getAdapter().getCount() == 2);
        shadowOf(a).clickMenuItem(R.id.action_export);
        // The export goes into an ELMScan folder on external storage, one file per export here.
        File[] files = new File(Environment.getExternalStorageDirectory(), "ELMScan").listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(text.startsWith("ELMScan Console Dump\n> ATI\n<\n") && text.contains("ELM327 v1.5"));
        // A file that cannot be created gives the storage error, not the exported toast.
        File dir = files[0].getParentFile();
        // Swaps the folder for a plain file of the same name, so the next export cannot create its
        // file.
        assertTrue(files[0].delete() && dir.delete() && dir.createNewFile());
        shadowOf(a).clickMenuItem(R.id.action_export);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot write to storage:"));
        shadowOf(a).clickMenuItem(R.id.action_clear);
        // Clear empties the on-screen log.
        assertEquals(0, log.getAdapter().getCount());
    }
}
