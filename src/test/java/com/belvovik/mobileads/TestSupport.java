/*
 * Helpers shared by the SDK tests: startServer points the SDK at a stub server through a system
 * property, and the wait helpers run the main looper while background threads work.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvovik.stubs.AdServer;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub ad server on the shipped ad folder and points the SDK at it; waits for
 * background work while running the main looper.
 */
public final class TestSupport {
    public static AdServer startServer() {
        return startServer(new File("stubs/ads"));
    }

    public static AdServer startServer(File adFolder) {
        AdServer server = new AdServer(adFolder).start();
        // Must be set before any request, since the SDK takes its server address from this
        // property.
        System.setProperty(ApiClient.SERVER_PROPERTY, server.url());
        return server;
    }

    public static void waitUntil(BooleanSupplier condition) {
        // Ten seconds at most; each pass runs due main-looper work, then sleeps 10 ms so other
        // threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // waitUntil declares no checked exceptions, so an interrupt ends the test as a
                // failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given real time, while background threads do their work. */
    public static void idleRealTime(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
