/*
 * Runs one call to the device API per task on a background thread; the action code given at
 * construction picks the call: ticket lookup (GET), registration (POST), update (PUT) or delete
 * (DELETE with a JSON body). doInBackground hands the parameter map to runTask, which chooses the
 * method; onPostExecute then passes the JSON result to handleResult on the main thread. The
 * methods share state through the default SharedPreferences: "api_udid" is the server's id for
 * this device, "udid" is the ANDROID_ID sent at the last registration, and "gcm_token" is a push
 * token. A successful registration stores the server id and may start a second task that sends the
 * push token.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistrationTask extends AsyncTask<Map<String, Object>, Integer, JSONObject> {
    /**
     * Action codes kept in taskType and given back to the listener with a success.
     */
    public static final int ACTION_TICKET_GET = 2;
    public static final int ACTION_DEVICE_REGISTER = 3;
    public static final int ACTION_DEVICE_ID_UPDATE = 4;
    public static final int ACTION_DEVICE_DELETE = 5;
    /**
     * The base URL can be replaced through a JVM system property. Without one, the default host is
     * used.
     */
    private static final String API_URL = System.getProperty("soler.device_api_url", "https://api.soler.co");
    @SuppressLint("StaticFieldLeak")
    private final Context context;
    private final DeviceListener listener;
    private final SharedPreferences prefs;
    private final int taskType;

    DeviceRegistrationTask(Context context, int type) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.taskType = type;
        listener = null;
    }

    /**
     * Returns the delete action code, whatever any instance's taskType is.
     */
    static int getTaskType() {
        return ACTION_DEVICE_DELETE;
    }

    /**
     * Sends DELETE to device/<api_udid> with {"tuid": tuid} as the body. If either value is
     * empty, it returns a failed INVALID_INTERNAL_PARAMS result and makes no request.
     */
    private JSONObject deleteDevice(String tuid) {
        String udid = prefs.getString("api_udid", "");
        // The server id goes into the path. Empty ids are caught just below, before any request is
        // made.
        String urlString = String.format(API_URL + "/1.0/device/%1$s", udid);
        JSONObject jsonResults = null;
        StringBuilder resultStringBuilder = new StringBuilder();

        if (udid.equals("") || tuid.equals("")) {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("message", "INVALID_INTERNAL_PARAMS");
                jsonParams.put("status", "failed");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonParams;
        }

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // A custom request type is used because the library's own DELETE request cannot carry
            // a body.
            DeleteRequest httpRequestObject = new DeleteRequest(urlString);
            httpRequestObject.addHeader("Content-Type", "application/json");

            JSONObject jsonParams = new JSONObject();
            jsonParams.accumulate("tuid", tuid);
            // MAKE A REQUEST AND RETURN ITS RESPONSE
            ByteArrayEntity se = new ByteArrayEntity(jsonParams.toString().getBytes(StandardCharsets.UTF_8));
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            httpRequestObject.setEntity(se);

            HttpResponse response = httpClient.execute(httpRequestObject);

            // The body is read line by line, with the platform line separator after each line.
            // JSON parsing ignores that whitespace.
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = "";
            String NewLine = System.getProperty("line.separator");
            while ((line = rd.readLine()) != null) {
                resultStringBuilder.append(line).append(NewLine);
            }
            rd.close();
        } catch (Exception e) {
            jsonResults = new JSONObject();
            try {
                jsonResults.put("message", "NETWORK_ERROR");
                jsonResults.put("status", "failed");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // After a network error the builder is usually empty. Parsing then throws and the
        // NETWORK_ERROR object stays. A body that is not JSON leaves null, which handleResult
        // reports as a decode failure.
        try {
            jsonResults = new JSONObject(resultStringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonResults;
    }

    /**
     * Sends the map's entries as a JSON object by PUT to device/<api_udid>. If no server id is
     * stored yet, it registers first: on success the returned id is stored and the update goes
     * ahead; otherwise the registration result is returned as is and no PUT is made.
     */
    private JSONObject updateDevice(Map<String, Object> values) {
        String udid = prefs.getString("api_udid", "");
        String urlString = String.format(API_URL + "/1.0/device/%1$s", udid);
        JSONObject jsonResults = null;
        StringBuilder resultStringBuilder = new StringBuilder("");
        if (udid.isEmpty()) {
            JSONObject registerResult = registerDevice();
            try {
                if (registerResult.get("status").toString().equals("success")) {
                    // storeDeviceId also starts a separate push-token update task when a token is
                    // saved.
                    storeDeviceId(new JSONObject(registerResult.get("data").toString()));
                } else {
                    jsonResults = registerResult;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A registration result with no "status" or "data" ends the update here.
                return registerResult;
            }
        }
        if (!prefs.getString("api_udid", "").isEmpty()) {
            // the id may have just been stored by the registration above
            urlString = String.format(API_URL + "/1.0/device/%1$s", prefs.getString("api_udid", ""));
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPut httpObject = new HttpPut(urlString);
                httpObject.setHeader("Content-Type", "application/json");
                JSONObject jsonParams = new JSONObject();
                // Each map entry becomes a top-level JSON field. A null value leaves the key out,
                // because org.json's put removes the key for null.
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    jsonParams.put(entry.getKey(), entry.getValue());
                }

                // MAKE A REQUEST AND RETURN ITS RESPONSE
                ByteArrayEntity se = new ByteArrayEntity(jsonParams.toString().getBytes("UTF8"));
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpObject.setEntity(se);

                HttpResponse response = httpClient.execute(httpObject);

                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = "";
                String NewLine = System.getProperty("line.separator");
                while ((line = rd.readLine()) != null) {
                    resultStringBuilder.append(line).append(NewLine);
                }
                rd.close();
            } catch (Exception e) {
                jsonResults = new JSONObject();
                try {
                    jsonResults.put("message", "NETWORK_ERROR");
                    jsonResults.put("status", "failed");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                jsonResults = new JSONObject(resultStringBuilder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonResults;
    }

    /**
     * Posts {"device_id": ANDROID_ID, "os": "ANDROID"} to /1.0/device. It refuses with
     * NO_UDID_FOUND when the platform gives an empty ANDROID_ID. It refuses with
     * PREVIOUS_REGISTRATION_VALUE_FOUND when a server id is already stored and the current
     * ANDROID_ID equals the saved "udid". If the saved "udid" differs, it registers again.
     */
    private JSONObject registerDevice() {
        String udid = prefs.getString("api_udid", "");
        String savedDeviceId = prefs.getString("udid", "");
        String urlString = API_URL + "/1.0/device";
        JSONObject jsonResults;

        String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (device_id.isEmpty()) {
            jsonResults = new JSONObject();
            try {
                jsonResults.put("status", "failed");
                jsonResults.put("message", "NO_UDID_FOUND");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonResults;
        } else if (!udid.isEmpty() && device_id.equals(savedDeviceId)) {
            jsonResults = new JSONObject();
            try {
                jsonResults.put("status", "failed");
                jsonResults.put("message", "PREVIOUS_REGISTRATION_VALUE_FOUND");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonResults;
        }

        jsonResults = null;
        StringBuilder resultStringBuilder = new StringBuilder("");
        // The ANDROID_ID is saved before the request, so it stays recorded even if the request
        // fails.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("udid", device_id);
        edit.apply();
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpObject = new HttpPost(urlString);
            httpObject.setHeader("Content-Type", "application/json");

            JSONObject jsonParams = new JSONObject();
            jsonParams.accumulate("device_id", device_id);
            jsonParams.accumulate("os", "ANDROID");

            // MAKE A REQUEST AND RETURN ITS RESPONSE
            ByteArrayEntity se = new ByteArrayEntity(jsonParams.toString().getBytes("UTF8"));
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            httpObject.setEntity(se);

            HttpResponse response = httpClient.execute(httpObject);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            String line = "";
            String NewLine = System.getProperty("line.separator");
            while ((line = rd.readLine()) != null) {
                resultStringBuilder.append(line).append(NewLine);
            }
            rd.close();
        } catch (Exception e) {
            jsonResults = new JSONObject();
            try {
                jsonResults.put("message", "NETWORK_ERROR");
                jsonResults.put("status", "failed");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        try {
            jsonResults = new JSONObject(resultStringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonResults;
    }

    /**
     * Fetches view_ticket/<tuid> by GET. Unlike the other calls, a network failure returns at
     * once, and a body that is not JSON comes back as a failed result carrying the raw body as its
     * message.
     */
    private JSONObject getTicket(String tuid) {
        String urlString = String.format(API_URL + "/1.0/view_ticket/%1$s", tuid);

        JSONObject jsonResults = null;
        StringBuilder resultStringBuilder = new StringBuilder("");

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(urlString);
            HttpResponse response = httpClient.execute(httpGet);
            BufferedReader rd = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
            String line = "";
            String NewLine = System.getProperty("line.separator");
            while ((line = rd.readLine()) != null) {
                resultStringBuilder.append(line).append(NewLine);
            }
            rd.close();
        } catch (Exception e) {
            jsonResults = new JSONObject();
            try {
                jsonResults.put("message", "NETWORK_ERROR");
                jsonResults.put("status", "failed");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonResults;
        }
        try {
            jsonResults = new JSONObject(resultStringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonResults == null) {
            jsonResults = new JSONObject();
            try {
                jsonResults.put("message", resultStringBuilder.toString());
                jsonResults.put("status", "failed");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonResults;
    }

    /**
     * Saves the server's "id" as api_udid; when "id" is missing, an empty string is saved instead.
     * apply() updates the in-memory preferences at once, so the push-token task started here sees
     * the new id in updateDevice and sends its PUT without registering again.
     */
    private void storeDeviceId(JSONObject data) {
        SharedPreferences.Editor edit = prefs.edit();
        String deviceId = "";
        try {
            deviceId = data.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        edit.putString("api_udid", deviceId);
        edit.apply();
        if (!deviceId.isEmpty()) {
            String push_token = prefs.getString("gcm_token", "");
            if (!push_token.isEmpty()) {
                Map<String, Object> map = new HashMap<>();
                DeviceRegistrationTask updateIdTask = new DeviceRegistrationTask(context, ACTION_DEVICE_ID_UPDATE);
                map.put("push_token", push_token);
                updateIdTask.execute(map);
            }
        }
    }

    /**
     * Ticket and delete need a "tuid" string in the first map and return null without it. Update
     * sends the first map, and registration ignores the map. A null return ends in handleResult's
     * decode failure.
     */
    @SafeVarargs
    protected final JSONObject runTask(Map<String, Object>... map) {
        switch (taskType) {
            case ACTION_TICKET_GET:
                String tuid = (String) map[0].get("tuid");
                if (tuid != null) {
                    return getTicket(tuid);
                }
                return null;

            case ACTION_DEVICE_DELETE:
                tuid = (String) map[0].get("tuid");
                if (tuid != null) {
                    return deleteDevice(tuid);
                }
                return null;

            case ACTION_DEVICE_REGISTER:
                return registerDevice();

            case ACTION_DEVICE_ID_UPDATE:
                return updateDevice(map[0]);
            default:
                return null;
        }
    }

    /**
     * On "success", "data" is read back as a JSON object for every action, but only a registration
     * stores it. Status "error" goes to onError and any other status goes to onFailure. A missing
     * "status", "data" or "message", or no result at all, ends in onFailure("CAN_NOT_DECODE_JASON").
     */
    protected void handleResult(JSONObject result) {
        // AsyncTask's own onPostExecute does nothing, so this call has no effect on the result.
        super.onPostExecute(result);
        if (result == null) result = new JSONObject();
        try {
            String status = result.get("status").toString();
            if (status.equals("success")) {
                JSONObject data = new JSONObject(result.get("data").toString());
                switch (taskType) {
                    case ACTION_DEVICE_REGISTER:
                        // Only a registration stores anything. The other actions just pass their
                        // data on.
                        storeDeviceId(data);
                        break;

                    case ACTION_TICKET_GET:
                        break;

                    case ACTION_DEVICE_ID_UPDATE:
                        break;

                    case ACTION_DEVICE_DELETE:
                        break;
                }
                // The only constructor sets listener to null, so the callbacks below run only if
                // that field is given a value.
                if (listener != null) {
                    listener.onSuccess(data, taskType);
                }
            } else if (listener != null) {
                if ((status.equals("error"))) {
                    listener.onError(result.getString("message"));
                } else {
                    listener.onFailure(result.getString("message"));
                }
            }
        } catch (JSONException e) {
            if (listener != null) {
                listener.onFailure("CAN_NOT_DECODE_JASON");
            }
            e.printStackTrace();
        }
    }

    /**
     * Runs on the AsyncTask worker thread. The result then goes to onPostExecute on the main
     * thread.
     */
    @SafeVarargs
    @Override
    protected final JSONObject doInBackground(Map<String, Object>... map) {
        return runTask(map);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        handleResult(result);
    }

    /**
     * A DELETE request that extends the entity-enclosing base, so setEntity can attach the JSON
     * body that deleteDevice sends.
     */
    class DeleteRequest extends HttpEntityEnclosingRequestBase {

        DeleteRequest(final String url) {
            super();
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return "DELETE";
        }
    }
}
