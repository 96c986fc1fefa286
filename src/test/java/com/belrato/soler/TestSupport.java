package com.belrato.soler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Waits for answers that Volley and background tasks deliver on the main looper. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * The stand-in server on a fresh seed, and no RequestManager left from an earlier test: the app keeps one per
     * process, bound to the application that made it, and each test has an application of its own.
     */
    static StandInServer freshServer() {
        StandInServer server = StandInServer.shared();
        server.reset();
        try {
            Field instance = RequestManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return server;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
