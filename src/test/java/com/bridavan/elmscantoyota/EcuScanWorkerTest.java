package com.bridavan.elmscantoyota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcuScanWorkerTest {

    @Test
    public void moduleReadSendsModuleAndQueryModeCommandsAndCompilesReplies() throws Exception {
        ECU ecu = new ECU(RuntimeEnvironment.getApplication(), "engine_kwp2000.json");
        ecu.setupExtendedPIDs();
        List<String> sent = new ArrayList<>();
        List<Integer> screens = new ArrayList<>();
        ActivityCallbacks host = (ActivityCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ActivityCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendCommand")) {
                        synchronized (sent) {
                            sent.add((String) args[0]);
                            screens.add((Integer) args[1]);
                        }
                    }
                    return null;
                });
        boolean[] done = new boolean[1];
        Handler handler = new Handler(Looper.getMainLooper(), msg -> done[0] = msg.what == 0);
        EcuScanWorker worker = new EcuScanWorker(host, 7, ecu, 1, handler);
        new Thread(new EcuQueryRunnable(worker)).start();

        // The replies of the adapter, one per command, in the order the commands go out.
        String[] replies = {"OK\r",
                "61 01 82 0C 80 00 2C 00 00 94 46 00 00 00 50 32 8D\r",
                "41 01 82 07 65 00\r"};
        for (int i = 0; i < replies.length; i++) {
            int n = i + 1;
            Ui.waitFor(() -> { synchronized (sent) { return sent.size() == n; } });
            worker.setResponse(replies[i]);
        }
        Ui.waitFor(() -> done[0]);

        assertEquals(Arrays.asList("ATSH8110F1", "2101", "0101"), sent);
        assertEquals(Arrays.asList(7, 7, 7), screens);
        assertEquals(Arrays.asList("21", "01"), worker.queryModes);
        assertEquals("90", ecu.getElementById(101).value);
        assertEquals("50", ecu.getElementById(111).value);
        assertTrue(ecu.getMILLamp());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
