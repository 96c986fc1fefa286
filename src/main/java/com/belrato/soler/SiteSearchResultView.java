package com.belrato.soler;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Root view of R.layout.site_search_result: one site row of the sites table, keyed by column name,
 * shown as its name, provider, city and distance.
 */
public class SiteSearchResultView extends LinearLayout {
    private ArrayMap<String, String> siteItem;

    public SiteSearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSiteItem(ArrayMap<String, String> item) {
        siteItem = item;
        ((TextView) findViewById(R.id.site_search_result_name)).setText(item.get("name"));
        ((TextView) findViewById(R.id.site_search_result_provider)).setText(item.get("provider_name"));
        ((TextView) findViewById(R.id.site_search_result_city)).setText(item.get("city"));

        // distance is in metres and stays NULL until a location is known.
        String distance = item.get("distance");
        double metres = (distance == null ? 0 : Double.parseDouble(distance));
        ((TextView) findViewById(R.id.site_search_result_distance)).setText(
                metres > 0 ? String.format(Locale.getDefault(), "%.1f km", metres / 1000) : "");
    }

    public String getSiteId() {
        return siteItem.get("site_id");
    }
}
