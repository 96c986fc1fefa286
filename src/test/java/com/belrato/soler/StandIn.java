package com.belrato.soler;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test helper: a freshly seeded stand-in server, and a wait that runs the main looper. */
final class StandIn {
    /** Also drops RequestManager's singleton, which would keep an earlier test's application. */
    static StandInServer fresh() throws Exception {
        StandInServer server = StandInServer.shared();
        server.reset();
        for (String name : new String[]{"instance", "registrationInProgress"}) {
            Field field = RequestManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("instance") ? null : false);
        }
        return server;
    }

    /** Idles the main looper (where Volley answers arrive) until done holds, for at most timeoutMs. */
    static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
