// Stand-in for Google Play services (maps): a support-library Fragment whose view holds one GoogleMap (see GoogleMap
// for what it draws). getMapAsync hands that map to the callback from the main looper once the view exists, as the
// real one does once the map is ready. Only the members the app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private OnMapReadyCallback pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(view);
        if (pending != null) {
            getMapAsync(pending);
            pending = null;
        }
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            pending = callback;
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
