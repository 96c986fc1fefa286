package com.belrato.soler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Waits for answers that Volley and background tasks deliver on the main looper. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * The stand-in server on a fresh seed, and no RequestManager left from an earlier test: the app keeps one per
     * process, bound to the application that made it, and each test has an application of its own. The device gets
     * the ANDROID_ID that every real device has and Robolectric leaves unset.
     */
    static StandInServer freshServer() {
        StandInServer server = StandInServer.shared();
        server.reset();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        try {
            Field instance = RequestManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field registering = RequestManager.class.getDeclaredField("registrationInProgress");
            registering.setAccessible(true);
            registering.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return server;
    }

    /**
     * The host's part of the app's start that Robolectric leaves out: the manifest's content providers are created, then
     * each service that they started, as the manifest resolves its intent.
     */
    static void startApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        for (ProviderInfo provider : packages.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            ResolveInfo service = packages.resolveService(started, 0);
            Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), started).create()
                    .startCommand(0, 1);
        }
    }

    /** The local broadcasts with this action that the app sends from now on. */
    static List<Intent> localBroadcasts(String action) {
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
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
