package com.belrato.soler;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: getIndication marks the site of the service in its "activeItem" on the map. */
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
        TestSupport.await(() -> map.getChildCount() > 0);
        assertEquals("City Registry Office\nCra 11 # 10-50\n4.861700,-74.032500",
                ((TextView) map.getChildAt(0)).getText().toString());
    }
}
