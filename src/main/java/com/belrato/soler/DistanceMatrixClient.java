/*
 * Asks the Distance Matrix JSON endpoint for the travel distance and duration between two points,
 * through one shared Volley queue. getInstance lazily creates a single client for the whole
 * process, built from the first caller's context; the queue itself uses the application context.
 * getDistance builds a GET query and sends the outcome to a DistanceListener: onSuccess with
 * "distance", "duration" and the full response, onFailure with the API status or
 * JSON_DECODE_ERROR, and onError for transport errors. Volley delivers these callbacks on the main
 * thread.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DistanceMatrixClient {
    @SuppressLint("StaticFieldLeak")
    private static DistanceMatrixClient instance;
    private Context context;
    private RequestQueue requestQueue;

    private DistanceMatrixClient(Context context) {
        this.context = context;
        this.requestQueue = getRequestQueue();
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The assignment stores the new queue and also returns it.
            return this.requestQueue = Volley.newRequestQueue(this.context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Synchronized so that two threads calling this at once cannot each create a client.
     */
    public static synchronized DistanceMatrixClient getInstance(Context context) {
        if (instance == null) {
            instance = new DistanceMatrixClient(context);
        }
        return instance;
    }

    private <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * When either point is null, nothing is sent and the listener is never called.
     */
    void getDistance(LatLng origin, LatLng destination, String mode, final DistanceListener listener) {
        if (origin != null && destination != null) {
            Map<String, String> params = new HashMap<>();
            // Locale.US keeps a dot as the decimal mark, and %f gives six decimals: 52.52, 13.405
            // becomes "52.520000,13.405000".
            params.put("origins", String.format(Locale.US, "%f,%f", origin.latitude, origin.longitude));
            params.put("destinations", String.format(Locale.US, "%f,%f", destination.latitude, destination.longitude));

            StringBuilder requestBody = new StringBuilder();
            int i = 0;
            // Pairs are joined with "&" between them and none after the last. HashMap order
            // decides whether origins or destinations comes first, which the query does not depend
            // on.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestBody.append(String.format("%s=%s", entry.getKey(), entry.getValue()));
                i++;
                if (i < params.size()) {
                    requestBody.append("&");
                }
            }

            // The mode is appended after the other pairs, so an example is
            // .../distancematrix/json?origins=1.000000,2.000000&destinations=3.000000,4.000000&mode=driving
            // in either pair order.
            String URL = String.format("%s/%s?%s", System.getProperty("soler.distance_api_url", "https://maps.googleapis.com/maps/api"), "distancematrix/json", (requestBody + "&mode=" + mode));
            Log.d("APICOMM_GOOGLE", "Asking google's URL:" + URL);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String status = "";
                    try {
                        status = response.getString("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A response without "status" leaves it empty, which leads to onFailure("").
                    if (status.contentEquals("OK")) {
                        JSONObject result = new JSONObject();
                        try {
                            // Only the first row's first element is read, which is the single
                            // origin-destination pair asked for. Both lookups come before any put,
                            // so a missing "duration" leaves the result empty and leads to
                            // JSON_DECODE_ERROR.
                            JSONObject distance = response.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance");
                            JSONObject duration = response.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("duration");
                            result.put("distance", distance);
                            result.put("duration", duration);
                            result.put("full_body", response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener == null) return;
                        if (result.length() != 0) listener.onSuccess(result);
                        else listener.onFailure("JSON_DECODE_ERROR");
                    } else if (listener != null) listener.onFailure(status);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (listener != null) listener.onError(error.getLocalizedMessage());
                }
            });
            addToRequestQueue(request);
        }
    }

    public interface DistanceListener {
        void onSuccess(JSONObject response);

        void onFailure(String errorCode);

        void onError(String cause);
    }
}
