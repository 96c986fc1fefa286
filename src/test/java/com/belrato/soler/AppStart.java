package com.belrato.soler;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: the stand-in server, then the launcher activity as the manifest declares it, handed a ticket of
 * the stand-in's seed through the intent's "tuid" as a notification would; prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String QR = "https://qr.tickets.example/5e000000-0000-4000-8000-000000000001/"
            + "9e000000-0000-4000-8000-000000000005";

    @Test
    public void start() throws Exception {
        TestSupport.freshServer();
        dalvik.system.CloseGuard.setEnabled(false); // the host's reports of unclosed cursors would bury the screen
        TestSupport.startApp();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher)
                .setup();
        controller.newIntent(new Intent(launcher).putExtra("tuid", QR));
        ListView list = controller.get().findViewById(R.id.lv_registered_tickets);
        TestSupport.await(() -> list.getChildCount() > 0);
        System.out.println("== " + controller.get().getClass().getSimpleName() + " in " + context.getClass().getSimpleName());
        print(controller.get().getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), view instanceof ListView ? indent + "  | " : indent);
            }
        }
    }
}
