// Stand-in for Google Play services (maps). There are no map tiles here: the map keeps its camera and draws each
// marker as a text label (title, snippet and position) in the view of its SupportMapFragment. Only the members the
// app calls.
package com.google.android.gms.maps;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public final class GoogleMap {
    private final ViewGroup view;
    private CameraUpdate camera;
    private boolean myLocationEnabled;

    GoogleMap(ViewGroup view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.setContentDescription(String.format(Locale.US, "%f,%f zoom %.1f",
                update.target.latitude, update.target.longitude, update.zoom));
    }

    public void addMarker(MarkerOptions options) {
        TextView label = new TextView(view.getContext());
        label.setText(String.format(Locale.US, "%s\n%s\n%f,%f", options.getTitle(), options.getSnippet(),
                options.getPosition().latitude, options.getPosition().longitude));
        view.addView(label);
    }
}
