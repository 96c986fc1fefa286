/*
 * Robolectric tests of the getIndication activity. Each test builds the activity from an intent
 * whose "activeItem" extra is JSON holding only a service id, then waits on the shared test
 * server's reply. The first test reads the map container's first child, a TextView giving the
 * site's name, address and coordinates. The second test checks two things: an error reply raises
 * an alert dialog while the screen is open, and a reply that arrives after the activity finished
 * leaves no dialog showing.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** getIndication marks the site of the service in its "activeItem" on the map. */
@RunWith(RobolectricTestRunner.class)
public class GetIndicationTest {
    @Before
    public void server() {
        TestSupport.freshServer();
    }

    @Test
    public void fetchesTheServiceAndMarksItsSite() throws Exception {
        JSONObject activeItem = new JSONObject().put("service",
                new JSONObject().put("id", "5c000000-0000-4000-8000-000000000004"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), getIndication.class)
                .putExtra("activeItem", activeItem.toString());
        getIndication activity = Robolectric.buildActivity(getIndication.class, intent).setup().get();

        ViewGroup map = (ViewGroup) activity.findViewById(R.id.map_fragment);
        // The marker view is added asynchronously after the reply, so the test polls until the map
        // has a child rather than reading it straight after setup.
        TestSupport.await(() -> map.getChildCount() > 0);
        // Expected marker text is name, address, then latitude and longitude to six decimals,
        // separated by a comma, one item per line.
        assertEquals("City Registry Office\nCra 11 # 10-50\n4.861700,-74.032500",
                ((TextView) map.getChildAt(0)).getText().toString());
    }

    @Test
    public void anErrorReplyIsShownOnlyWhileTheScreenIsOpen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), getIndication.class)
                .putExtra("activeItem", new JSONObject().put("service", new JSONObject().put("id", "5c000000-0000-4000-8000-0000000000ff")).toString());
        Robolectric.buildActivity(getIndication.class, intent).setup();
        // First run on an id the server answers with an error: wait for the dialog, then dismiss
        // it so the final isShowing check cannot see this one still open.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        StandInServer server = StandInServer.shared();
        // left as soon as it opened, before the reply
        Robolectric.buildActivity(getIndication.class, intent).create().get().finish();
        // Two requests carrying the id mean both activities have asked; the sleep and main-looper
        // idle then give the late reply time to be handled before the check.
        TestSupport.await(() -> server.requests().stream().filter(r -> r.contains("5c000000-0000-4000-8000-0000000000ff")).count() == 2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
