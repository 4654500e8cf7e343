package com.bridavan.elmscantoyota;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the stand-in adapter (stubs/Elm327Stub.java) as its own process on a free port, as a user
 * starts it, and stops it when the test JVM ends.
 */
final class StubAdapter {

    private StubAdapter() {
    }

    /** Starts a fresh stand-in and returns the port it listens on. */
    static int start() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "stubs/Elm327Stub.java", "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = reader.readLine();
        if (line == null || !line.contains("listening on 127.0.0.1:"))
            throw new IllegalStateException("stand-in did not start: " + line);
        new Thread(() -> {
            try {
                while (reader.readLine() != null) ;
            } catch (Exception ignored) {
            }
        }).start();
        return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
    }
}
