package com.bridavan.elmscantoyota;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Drives the real MainActivity the way a user does, pumping the main looper while the link works.
 * The screen tests extend it: each test class gets a fresh stand-in on port, each test's activity is
 * closed after it.
 */
public abstract class Ui {

    static int port;
    static ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startStandIn() throws Exception {
        port = StubAdapter.start();
    }

    @After
    public void closeActivity() {
        close();
    }

    /** Runs the main looper until cond holds; fails after 20 s. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Points the WiFi settings at the stand-in, starts MainActivity and connects through its menu item. */
    static MainActivity connectedActivity(int port) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("connection_method", "wifi").putString("wifi_address", "127.0.0.1")
                .putString("wifi_port", Integer.toString(port)).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.connect);
        waitFor(activity::isConnected);
        return activity;
    }

    /** Presses the Main screen's Connect button and waits for the handshake to end. */
    static void handshake(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.button_connect).performClick();
        waitFor(activity::isSessionLive);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the activity started last, which closes its link so the stand-in takes the next client. */
    static void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
    }
}
