/*
 * Wraps a remote JSON ticketing API behind one process-wide object that queues Volley requests and
 * reports results through small callback interfaces. Most methods build a URL from a base address
 * plus a version segment, send a JsonObjectRequest or its subclass AuthJsonRequest, then unwrap
 * the reply's status, data and message fields before calling back. Methods that need a session
 * wrap their request in a Runnable and hand it to ensureAuthenticated, which fetches or checks a
 * token kept in default SharedPreferences and then runs either the success or the failure
 * Runnable. Device registration stores the server's id as api_udid in those same preferences;
 * updateDevice holds back its PUT until that id exists, either appending it to the pending
 * request's URL or parking the request in a list that is drained when registration answers.
 * getInstance has to be called first, because it sets the static context that most instance
 * methods read.
 */
package com.belrato.soler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance per process: getInstance hands out the same object, so its queue, image
 * loader and parked registration requests are shared by every caller. Methods either queue a
 * request directly or wrap it in a Runnable that ensureAuthenticated runs once a token is known to
 * be good. Replies are unwrapped from the server's status, data and message fields before a
 * callback is told.
 */
public class RequestManager {

    /**
     * Base of every request URL, taken from the soler.api_url system property when it is set.
     * Paths are added in two styles: some are built with a leading slash and appended directly,
     * others have no leading slash and are joined with a '/' in the format string. A new endpoint
     * must follow one style or the other, or it gets a doubled or missing slash.
     */
    private static final String API_URL = System.getProperty("soler.api_url", "https://api.tickets.example");
    private static final String API_VERSION = "1.0";
    /**
     * Newer version segment. The shown code uses it for fb_token login, both device registration
     * paths and ticket sharing; every other endpoint uses API_VERSION.
     */
    private static final String API_VERSION_NEW = "1.1";

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    @SuppressLint("StaticFieldLeak")
    private static RequestManager instance = null;

    /**
     * Static, and shared by registerDeviceUdid and registerDevice. Each sets it just before
     * queueing its registration POST, and every listener path clears it, so while one registration
     * is in flight a second call does not queue another. The flag stays set until one of those
     * listeners runs.
     */
    private static boolean registrationInProgress = false;
    /**
     * Device updates parked by registerDevice while another registration is in flight.
     * runWaitingRequests completes their URLs with the new device id, runs them and empties the
     * list. Nothing else removes entries, so a registration that fails or returns no id leaves
     * them here until a later registration succeeds.
     */
    private final List<UrlRequestRunnable> waitingForRegistration = new ArrayList<>();

    private final SharedPreferences prefs;
    /**
     * Device id read once from Settings.Secure.ANDROID_ID. registerDevice sends it as device_id
     * and stores it under the udid key, and skips registration when it matches the stored android
     * id and an api_udid already exists.
     */
    private final String androidId;

    /**
     * Meant to be built lazily by getRequestQueue, but the constructor already calls that method,
     * so the field is set from the start. getImageLoader reads the field directly and depends on
     * this.
     */
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    /**
     * The static context has to be stored before getRequestQueue runs, because that method builds
     * the Volley queue from appContext.
     */
    @SuppressLint("HardwareIds")
    RequestManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Synchronized so two threads calling at the same first moment cannot each build a manager.
     * Only the first call's context is used; later calls ignore their argument and return the same
     * instance.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    /**
     * Writes the token and the current time in one editor, so the expiry check in
     * getLastValidToken reads a pair saved together. Passing null removes the token value but
     * still refreshes the time; the login paths use this to forget a rejected token.
     */
    static void saveToken(Context context, String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastValidToken", token);
        editor.putLong("lastValidLogin", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Returns the stored token only while it is younger than ten minutes (10 * 60 * 1000 = 600000
     * ms). Saved at t = 1000000 and read at t = 1500000, the age is 500000 and the token comes
     * back; read at t = 1700000, the age is 700000 and the result is null. With nothing saved the
     * time defaults to 0, so the age is the whole clock and null comes back, which makes
     * ensureAuthenticated fetch a new token.
     */
    static String getLastValidToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString("lastValidToken", null);
        long lastLogin = prefs.getLong("lastValidLogin", 0);
        if ((System.currentTimeMillis() - lastLogin) > 10 * 60 * 1000)
            return null;
        return token;
    }

    /**
     * Stored for email-style logins. login, ensureAuthenticated and requestToken write the user
     * and password after a successful exchange, while login type 1 and fb_token logins skip it.
     */
    static void saveLastValidUser(Context context, String user) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastValidUser", user);
        editor.apply();
    }

    /**
     * Returns null when no login has stored a user yet.
     */
    static String getLastValidUser(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("lastValidUser", null);
    }

    static void saveLastValidPasswd(Context context, String passwd) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastValidPasswd", passwd);
        editor.apply();
    }

    static String getLastValidPasswd(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("lastValidPasswd", null);
    }

    /**
     * Single entry point for queueing, so the queue exists before use even if the field was never
     * set.
     */
    private <T> void addToQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Created on the first call only. The cache budget is a fifth of the maximum heap in bytes:
     * with a 268435456-byte heap limit the cache allows 53687091 bytes of bitmaps, measured by
     * BitmapCache.sizeOf, which also counts bytes. Later calls return the same loader and cache.
     */
    ImageLoader getImageLoader() {
        if (imageLoader == null) {
            int maxCache = (int) Runtime.getRuntime().maxMemory();
            int cacheSize = maxCache / 5;

            // Uses the requestQueue field, which the constructor already filled, so images travel
            // on the same queue as API requests.
            imageLoader = new ImageLoader(requestQueue, new BitmapCache(cacheSize));
        }

        return imageLoader;
    }

    /**
     * Checks only that the id is non-null and exactly 36 characters long; the characters
     * themselves are not inspected. Callers react differently to a failed check: most return
     * silently, updateTicketStatus reports INVALID_TUID, and fetchSites drops the id and fetches
     * the full list.
     */
    private boolean isValidTuid(String tuid) {
        return (tuid != null && tuid.length() == 36);
    }

    /**
     * Loads providers, sites or a site's services for kind 0, 1 or 2. Any other kind returns at
     * once and the callback is never told. The request carries no credentials or extra headers, so
     * AuthJsonRequest sends no Authorization header, and this call does not wait for
     * ensureAuthenticated.
     */
    void fetchSites(final int kind, final String tuid, final ApiCallback callback) {
        // An id that fails isValidTuid is dropped instead of being reported, so the unqualified
        // list is fetched: kind 1 with a bad id asks for /1.0/sites instead of /1.0/sites/<id>.
        String _tuid = isValidTuid(tuid) ? tuid : null;
        String kind_str;
        switch (kind) {
            case 0:
                kind_str = "providers";
                break;
            case 1:
                kind_str = "sites";
                break;
            case 2:
                kind_str = "site";
                break;
            default:
                return;
        }
        // Set up urls
        String resource_url;
        if (_tuid == null)
            resource_url = "/" + API_VERSION + "/" + kind_str;
        else
            resource_url = "/" + API_VERSION + "/" + kind_str + "/" + _tuid;

        // Queued at once; the reply is handled by the listener below, and HTTP or network failures
        // by the shared ApiErrorListener.
        addToQueue(new AuthJsonRequest(
            Request.Method.GET,
            String.format("%s%s", API_URL, resource_url),
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only the exact status text success counts as success. The array sits in
                        // a different place for each kind: kind 0 takes data as an array, kind 1
                        // data.sites and kind 2 data.services. A reply shaped for one kind
                        // therefore fails the JSON lookup for another and is reported through
                        // onError.
                        if (response.getString("status").contentEquals("success")) {
                            switch (kind) {
                                case 0:
                                    if (callback != null)
                                        callback.onArrayLoaded(response.getJSONArray("data"));
                                    break;
                                case 1:
                                    if (callback != null)
                                        callback.onArrayLoaded(response.getJSONObject("data").getJSONArray("sites"));
                                    break;
                                case 2:
                                    if (callback != null)
                                        callback.onArrayLoaded(response.getJSONObject("data").getJSONArray("services"));
                                    break;
                            }
                        } else {
                            // A failed status reports the server's message. If the message field
                            // is missing, that getString throws into the catch below and the
                            // parser's text is reported instead.
                            if (callback != null)
                                callback.onError(response.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null)
                            callback.onError(e.getLocalizedMessage());
                    }
                }
            },
            new ApiErrorListener(callback)
        ));
    }

    /**
     * Changes a ticket's status after authenticating. Only status 5 (ON_HOLD) and status 6
     * (DUMPED) are accepted. An invalid id or any other status is reported synchronously through
     * onError, as INVALID_TUID or INVALID_STATUS, before any request is made.
     */
    void updateTicketStatus(int status, String tuid, final TicketCallback callback) {
        if (!isValidTuid(tuid)) {
            if (callback != null)
                callback.onError("INVALID_TUID");
            return;
        }
        String status_str;
        switch (status) {
            case 5:
                status_str = "ON_HOLD";
                break;
            case 6:
                status_str = "DUMPED";
                break;
            default:
                if (callback != null)
                    callback.onError("INVALID_STATUS");
                return;
        }
        final JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("status", status_str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This path has no leading slash, so the request URL is API_URL + '/' + this string, e.g.
        // <base>/1.0/ticket/<tuid>.
        final String resource_url = String.format("%s/%s/%s", API_VERSION, "ticket", tuid);

        // Runs only after ensureAuthenticated has a usable token. It sends the name AuthHelper
        // returns for the current login type, with an empty password, as Basic credentials. The
        // request is built inside run, so that name is read when the request is sent rather than
        // when updateTicketStatus was called.
        Runnable authenticated = new Runnable() {
            @Override
            public void run() {
                String user = AuthHelper.getUserName(appContext, AuthHelper.getLoginType(appContext));
                AuthJsonRequest request = new AuthJsonRequest(
                        Request.Method.PUT,
                        String.format("%s/%s", API_URL, resource_url),
                        paramsJson,
                        user, "",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A success reply hands data to onSuccess; a missing data
                                    // field lands in the catch and is reported as
                                    // COULD_NOT_DECODE_RESPONSE.
                                    if (response.getString("status").contentEquals("success")) {
                                        if (callback != null)
                                            callback.onSuccess(response.getJSONObject("data"));
                                    } else {
                                        callback.onError(response.getString("message"));
                                    }
                                } catch (JSONException e) {
                                    if (callback != null)
                                        callback.onError("COULD_NOT_DECODE_RESPONSE");
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // With an HTTP response, the reason is the JSON body's message
                                // field, falling back to the raw body text when that parse fails.
                                // With no response at all, Volley's own message is passed on, and
                                // that may be null.
                                if (error.networkResponse != null) {
                                    String reason = "";
                                    try {
                                        String responseBody = new String(error.networkResponse.data, "utf-8");
                                        JSONObject data = new JSONObject(responseBody);
                                        reason = data.getString("message");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (reason.isEmpty()) {
                                        try {
                                            reason = new String(error.networkResponse.data, "utf-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (callback != null)
                                        callback.onError(reason);
                                } else {
                                    if (callback != null)
                                        callback.onError(error.getLocalizedMessage());
                                }
                            }
                        }
                );
                addToQueue(request);
            }
        };

        // Runs when ensureAuthenticated cannot get or verify a token; the caller sees onError with
        // AUTHENTICATION_FAILED rather than a separate authentication callback.
        Runnable authentication_failed = new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onError("AUTHENTICATION_FAILED");
            }
        };

        // Null credentials with force false make ensureAuthenticated reuse the stored token, or
        // fall back to AuthHelper's stored values.
        ensureAuthenticated(null, null, false, authenticated, authentication_failed);
    }

    /**
     * Repeats an email-style login with values AuthHelper keeps for the current login type:
     * getAccessToken is sent as email and getAppId as password. No callback is passed, so the only
     * effect is what login stores on success: the token and, because no fb_token key is present,
     * the email and password.
     */
    void autoLogin() {
        String email = AuthHelper.getAccessToken(appContext, AuthHelper.getLoginType(appContext));
        String pass = AuthHelper.getAppId(appContext, AuthHelper.getLoginType(appContext));

        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        login(params, null);
    }

    void trackTuid(String tuid) {
        if (!isValidTuid(tuid))
            return;

        JSONObject params = new JSONObject();
        try {
            params.put("tuid", tuid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Map<String, Object> map = new HashMap<>(1);
        map.put("tuid", tuid);
        new DeviceRegistrationTask(appContext, DeviceRegistrationTask.getTaskType()).execute(map);
    }

    /**
     * Posts credentials to the account endpoint and stores the returned token. Params with an
     * fb_token key switch to API_VERSION_NEW and send only that token; otherwise the whole params
     * object goes to the API_VERSION endpoint. A null params returns without calling back.
     */
    void login(JSONObject params, final LoginCallback callback) {
        if (params == null) {
            return;
        }

        String fb_token = null;
        String api_version = API_VERSION;
        JSONObject new_params = new JSONObject();
        try {
            // getString throws when fb_token is absent, which leaves fb_token null and keeps the
            // email path; a stack trace is printed on every email login.
            fb_token = params.getString("fb_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (fb_token != null) {
            api_version = API_VERSION_NEW;
            try {
                new_params.put("fb_token", fb_token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The email path sends the caller's own object, so any extra keys in it reach the
            // server as they are.
            new_params = params;
        }

        // The unmodified params are kept so the listener can tell which kind of login succeeded
        // and read the email and password it must store.
        final JSONObject finalParams = params;

        String request_url = String.format("%s/%s/%s", API_URL, api_version, "account");

        addToQueue(new JsonObjectRequest(
            Request.Method.POST,
            request_url,
            new_params,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A reply without status cannot be classified, so it ends with
                    // COULD_NOT_DECODE_JSON_RESPONSE.
                    String status = "";
                    try {
                        status = response.getString("status");
                    } catch (JSONException e) {
                        if (callback != null)
                            callback.onLoginError("COULD_NOT_DECODE_JSON_RESPONSE");
                        return;
                    }
                    if (status.contentEquals("success")) {
                        String user = null;
                        String password = null;
                        // Whether fb_token is present decides what user holds for onLoginSuccess.
                        // For an fb_token login it is the token itself, and nothing is stored as
                        // user or password. For an email login it is the email, and both values
                        // are saved, as null if a key was missing.
                        try {
                            user = finalParams.getString("fb_token");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (user == null) {
                            try {
                                user = finalParams.getString("email");
                                password = finalParams.getString("password");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            saveLastValidUser(appContext, user);
                            saveLastValidPasswd(appContext, password);
                        }
                        JSONObject account_data = null;
                        String token = null;
                        // A success reply without data.token still reaches onLoginSuccess; only
                        // the token stays unsaved, so a later ensureAuthenticated fetches one
                        // itself.
                        try {
                            account_data = response.getJSONObject("data");
                            token = account_data.getString("token");
                            saveToken(appContext, token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (callback != null) {
                            callback.onLoginSuccess(user);
                        }
                    } else {
                        // Default kept when a failed reply has no message field.
                        String error = "COULD_NOT_DECODE_JSON_RESPONSE";
                        try {
                            error = response.getString("message");
                        } catch (JSONException ignored) {
                        }
                        if (callback != null)
                            callback.onLoginError(error);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // HTTP errors report the body's message when it parses, otherwise Volley's
                    // message; failures with no response at all report NETWORK_ERROR.
                    if (error.networkResponse != null) {
                        String reason = null;
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            reason = data.getString("message");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (callback != null) {
                            if (reason != null)
                                callback.onLoginError(reason);
                            else
                                callback.onLoginError(error.getMessage());
                        }
                    } else if (callback != null) {
                        callback.onLoginError("NETWORK_ERROR");
                    }
                }
            }
        ));
    }

    /**
     * Posts each entry of answer_array as its own request and reports each through onAnswerResult
     * with its q_id and true or false. A null answer array or campaign id returns without calling
     * back. Login type 0 sends the stored api_udid in a Device header and needs no token; other
     * login types wait for ensureAuthenticated and send Basic credentials. The callback is called
     * without null checks, so it must be supplied.
     */
    void answerCampaignQuestions(final JSONArray answer_array, final String campaign_id, final QuestionCallback callback) {
        if (answer_array == null)
            return;
        if (campaign_id == null)
            return;

        if (AuthHelper.getLoginType(appContext) == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            Map<String, String> params = new HashMap<>();
            String api_udid = prefs.getString("api_udid", null);
            // With no registered device there is no Device header to send, so nothing is posted
            // and the callback is not told.
            if (api_udid == null)
                return;
            params.put("Device", api_udid);
            String resource_url;

            resource_url = "/" + API_VERSION + "/" + "campaign" + "/" + campaign_id;

            // Each entry must hold q_id and a result object with choices and body. An entry
            // missing any of these is skipped without a result, so three answers with one
            // malformed entry produce two onAnswerResult calls.
            for (int i = 0; i < answer_array.length(); i++) {
                final String q_id;
                JSONObject answer = new JSONObject();
                try {
                    JSONObject campaign_data = answer_array.getJSONObject(i);
                    answer.put("campaign_id", campaign_id);
                    q_id = campaign_data.getString("q_id");
                    answer.put("question_id", q_id);
                    answer.put("choices", campaign_data.getJSONObject("result").getJSONArray("choices"));
                    answer.put("body", campaign_data.getJSONObject("result").getString("body"));
                } catch (JSONException e) {
                    continue;
                }

                // Built per entry so the listener captures that entry's q_id; results arrive in
                // whatever order the queue finishes them.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onAnswerResult(q_id, false);
                    }
                };

                addToQueue(new AuthJsonRequest(
                    Request.Method.POST,
                    String.format("%s%s", API_URL, resource_url),
                    answer,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            callback.onAnswerResult(q_id, true);
                        }
                    },
                    errorListener
                ));
            }
        } else {
            // Builds each entry the same way as the Device-header branch. Here the loop runs only
            // after a token is confirmed, and each request carries the AuthHelper user name with
            // an empty password.
            Runnable authenticated = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < answer_array.length(); i++) {
                        final String q_id;
                        JSONObject answer = new JSONObject();
                        try {
                            JSONObject campaign_data = answer_array.getJSONObject(i);
                            answer.put("campaign_id", campaign_id);
                            q_id = campaign_data.getString("q_id");
                            answer.put("question_id", q_id);
                            answer.put("choices", campaign_data.getJSONObject("result").getJSONArray("choices"));
                            answer.put("body", campaign_data.getJSONObject("result").getString("body"));
                        } catch (JSONException e) {
                            continue;
                        }


                        String resource_url = "/" + API_VERSION + "/" + "campaign" + "/" + campaign_id;

                        AuthJsonRequest request = new AuthJsonRequest(
                            Request.Method.POST,
                            String.format("%s%s", API_URL, resource_url),
                            answer,
                            AuthHelper.getUserName(appContext, AuthHelper.getLoginType(appContext)), "",
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    callback.onAnswerResult(q_id, true);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    callback.onAnswerResult(q_id, false);
                                }
                            }
                        );
                        addToQueue(request);
                    }
                }
            };

            Runnable authenticationFailed = new Runnable() {
                @Override
                public void run() {
                    // An authentication failure produces one result with an empty id, not one per
                    // answer.
                    callback.onAnswerResult("", false);
                }
            };
            ensureAuthenticated(null, null, false, authenticated, authenticationFailed);
        }
    }

    void createTicket(String service_id, String provider_id, final ApiCallback callback) {
        createTicket(service_id, provider_id, null, callback);
    }

    /**
     * Creates a ticket for a service after authenticating and returns data.job through onSuccess.
     * The body holds service_id, the stored api_udid as device_id, and appointment_slice_id only
     * when one is given.
     */
    void createTicket(String service_id, String provider_id, String appointment_slice_id, final ApiCallback callback) {
        // So it can be used inside anonymous functions
        final String _service_id = service_id;
        final String _appointment_slice_id = appointment_slice_id;

        Runnable authenticated = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                // Create the ticket
                String udid = prefs.getString("api_udid", "");
                JSONObject paramsJson = new JSONObject();
                try {
                    paramsJson.put("service_id", _service_id);
                    paramsJson.put("device_id", udid);
                    if (_appointment_slice_id != null)
                        paramsJson.put("appointment_slice_id", _appointment_slice_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final String resourceUrl = String.format("%s/%s", API_VERSION, "ticket");

                AuthJsonRequest request = new AuthJsonRequest(
                    Request.Method.POST,
                    String.format("%s/%s", API_URL, resourceUrl),
                    paramsJson,
                    AuthHelper.getUserName(appContext, AuthHelper.getLoginType(appContext)), "",
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getString("status").contentEquals("success")) {
                                    if (callback != null)
                                        callback.onSuccess(response.getJSONObject("data").getJSONObject("job"));
                                } else {
                                    if (callback != null)
                                        callback.onError(response.getString("message"));
                                }
                            } catch (JSONException e) {
                                // Unlike most endpoints here, a reply that cannot be decoded is
                                // reported through onNetworkError, as is a failure with no HTTP
                                // response; server-side rejections go to onError.
                                if (callback != null)
                                    callback.onNetworkError("COULD_NOT_DECODE_RESPONSE");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.networkResponse != null) {
                                String reason = "";

                                try {
                                    String responseBody = new String(error.networkResponse.data, "utf-8");
                                    JSONObject data = new JSONObject(responseBody);
                                    reason = data.getString("message");
                                    System.out.print("hola");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (reason.isEmpty()) {
                                    try {
                                        reason = new String(error.networkResponse.data, "utf-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (callback != null) {
                                    callback.onError(reason);
                                }
                            } else {
                                if (callback != null)
                                    callback.onNetworkError(error.getLocalizedMessage());
                            }
                        }
                    }
                );

                addToQueue(request);
            }
        };
        // Authentication failure maps to onAuthFailed, separate from server errors.
        Runnable authenticationFailed = new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onAuthFailed();
            }
        };
        ensureAuthenticated(null, null, false, authenticated, authenticationFailed);
    }

    /**
     * Registers the udid already in preferences, together with the stored push token, without the
     * android-id checks that registerDevice makes. If another registration is in flight this call
     * does nothing: pendingRequest is not parked and the callback is never called. On success it
     * also passes the full reply to onSuccess.
     */
    void registerDeviceUdid(ApiCallback callback, UrlRequestRunnable pendingRequest) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Reads the udid key that registerDevice writes; if that was never written, an empty
        // device_id is sent.
        String udid = prefs.getString("udid", "");
        String pushToken = prefs.getString("gcm_token", "");

        // Register the device. A pending request gets the new device id appended to its url and is then run.
        String resource_url = "/" + API_VERSION_NEW + "/" + "device";
        final UrlRequestRunnable supplied_runnable = pendingRequest;
        final ApiCallback supplied_callback = callback;
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("device_id", udid);
            paramsJson.put("os", "ANDROID");
            paramsJson.put("app_name", "com.belrato.soler");
            paramsJson.put("push_token", pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AuthJsonRequest request = new AuthJsonRequest(
            Request.Method.POST,
            API_URL + resource_url,
            paramsJson,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Stores the server's id as api_udid and clears the in-progress flag before
                    // any follow-up runs. The pending request, the parked requests and the
                    // updateDevice inside uploadPushToken then all see a registered device instead
                    // of starting another registration.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                    SharedPreferences.Editor editor = prefs.edit();
                    String api_udid;
                    try {
                        JSONObject data = response.getJSONObject("data");
                        api_udid = data.getString("id");
                        System.out.println("hola");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        registrationInProgress = false;
                        return;
                    }

                    editor.putString("api_udid", api_udid);
                    editor.apply();
                    registrationInProgress = false;
                    if (supplied_runnable != null) {
                        // A pending URL from updateDevice ends in device/ because its id slot was
                        // empty, so appending completes it: <base>/1.0/device/ plus id 42 gives
                        // <base>/1.0/device/42.
                        supplied_runnable.appendPath(api_udid);
                        supplied_runnable.run();
                    }
                    runWaitingRequests(api_udid);
                    // Now that the device exists on the server, the stored push token is sent
                    // through updateDevice.
                    uploadPushToken();
                    if (supplied_callback != null)
                        supplied_callback.onSuccess(response);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Cleared first, so whatever the outcome, the next call may try again.
                    registrationInProgress = false;
                    if (error.networkResponse != null) {
                        String reason = "";
                        try {
                            String body = new String(error.networkResponse.data, "utf-8");
                            JSONObject json = new JSONObject(body);
                            reason = json.getString("message");
                            System.out.println("hola");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An AUTHENTICATION_FAILED message goes to onAuthFailed. Any other body
                        // goes to onError with its message, or with the raw body when the message
                        // could not be read.
                        if (reason.contentEquals("AUTHENTICATION_FAILED")) {
                            if (supplied_callback != null)
                                supplied_callback.onAuthFailed();
                        } else {
                            if (reason.isEmpty()) {
                                try {
                                    reason = new String(error.networkResponse.data, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (supplied_callback != null) {
                                supplied_callback.onError(reason);
                            }
                        }
                    } else {
                        // Failures without a response report Volley's message, or the exception's
                        // class name when that message is null.
                        if (error.getLocalizedMessage() != null) {
                            if (supplied_callback != null)
                                supplied_callback.onNetworkError(error.getLocalizedMessage());
                        } else {
                            if (supplied_callback != null)
                                supplied_callback.onNetworkError(error.getClass().getSimpleName());
                        }
                    }
                }
            }
        );

        // One attempt with a 20000 ms timeout and backoff multiplier 1.0. With zero retries, a
        // timed-out registration is reported as an error instead of being sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));

        // Only a caller that finds no registration in flight queues its request.
        if (!registrationInProgress) {
            registrationInProgress = true;
            addToQueue(request);
        }
    }

    /**
     * Registers the device under its android id when needed, then completes and runs
     * pendingRequest with the id the server returns. Unlike registerDeviceUdid, it parks
     * pendingRequest when another registration is in flight. On success it does not call the
     * callback; the callback only hears about errors.
     */
    private void registerDevice(ApiCallback callback, UrlRequestRunnable pendingRequest) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Check if we need to upload a new udid
        String new_udid = this.androidId;
        String udid = prefs.getString("api_udid", "");
        String old_androidId = prefs.getString("udid_soler", "");
        String pushToken = prefs.getString("gcm_token", "");

        // Without an android id there is nothing to register; pendingRequest is neither run nor
        // parked.
        if (new_udid.isEmpty()) {
            // Without an android id there is nothing to register
            return;
        }

        // Skips only when an api_udid exists and the android id equals the one stored under
        // udid_soler; pendingRequest is not run in that case either. updateDevice reaches this
        // method only when api_udid is empty, so from that path this check does not stop
        // registration.
        if (!udid.isEmpty() && this.androidId.equals(old_androidId)) {
            // Already registered with the current android id
            return;
        }

        // Saved before the request so registerDeviceUdid can later send the same value.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("udid", new_udid);
        editor.apply();

        // Register the device. A pending request gets the new device id appended to its url and is then run.
        String resource_url = "/" + API_VERSION_NEW + "/" + "device";
        final UrlRequestRunnable supplied_runnable = pendingRequest;
        final ApiCallback supplied_callback = callback;
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("device_id", new_udid);
            paramsJson.put("os", "ANDROID");
            paramsJson.put("app_name", "com.belrato.soler");
            paramsJson.put("push_token", pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AuthJsonRequest request = new AuthJsonRequest(
                Request.Method.POST,
                API_URL + resource_url,
                paramsJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                        SharedPreferences.Editor editor = prefs.edit();
                        String api_udid;
                        try {
                            JSONObject data = response.getJSONObject("data");
                            api_udid = data.getString("id");
                            System.out.println("hola");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            registrationInProgress = false;
                            return;
                        }

                        editor.putString("api_udid", api_udid);
                        editor.apply();
                        registrationInProgress = false;
                        if (supplied_runnable != null) {
                            supplied_runnable.appendPath(api_udid);
                            supplied_runnable.run();
                        }
                        runWaitingRequests(api_udid);
                        uploadPushToken();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        registrationInProgress = false;
                        if (error.networkResponse != null) {
                            String reason = "";
                            try {
                                String body = new String(error.networkResponse.data, "utf-8");
                                JSONObject json = new JSONObject(body);
                                reason = json.getString("message");
                                System.out.println("hola");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (reason.contentEquals("AUTHENTICATION_FAILED")) {
                                if (supplied_callback != null)
                                    supplied_callback.onAuthFailed();
                            } else {
                                if (reason.isEmpty()) {
                                    try {
                                        reason = new String(error.networkResponse.data, "utf-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (supplied_callback != null) {
                                    supplied_callback.onError(reason);
                                }
                            }
                        } else {
                            if (error.getLocalizedMessage() != null) {
                                if (supplied_callback != null)
                                    supplied_callback.onNetworkError(error.getLocalizedMessage());
                            } else {
                                if (supplied_callback != null)
                                    supplied_callback.onNetworkError(error.getClass().getSimpleName());
                            }
                        }
                    }
                }
        );

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));

        // If this call queues its own request, pendingRequest rides on it as supplied_runnable.
        // Only when another registration is already pending is pendingRequest parked for
        // runWaitingRequests.
        if (!registrationInProgress) {
            registrationInProgress = true;
            addToQueue(request);
        } else if (pendingRequest != null) {
            // runs with the device id that the registration in flight stores
            waitingForRegistration.add(pendingRequest);
        }
    }

    /** Runs the requests that waited for the registration that stored api_udid. */
    private void runWaitingRequests(String api_udid) {
        // Every parked runnable gets the same id appended and is run, which queues its PUT;
        // clearing the list afterwards keeps any of them from running twice.
        for (UrlRequestRunnable waiting : waitingForRegistration) {
            waiting.appendPath(api_udid);
            waiting.run();
        }
        waitingForRegistration.clear();
    }

    /**
     * PUTs new_data to this device's resource. With no api_udid, the URL ends in device/ and the
     * runnable goes to registerDevice, which appends the id once registration answers; otherwise
     * the PUT is queued at once.
     */
    private void updateDevice(final Map<String, Object> new_data, final ApiCallback callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String api_udid = prefs.getString("api_udid", "");

        String request_url = String.format("%s/%s/%s/%s", API_URL, API_VERSION, "device", api_udid);
        // The map's entries become the body's fields, e.g. a map holding tuid gives a body with a
        // single tuid field.
        final JSONObject paramsJson = new JSONObject(new_data);

        UrlRequestRunnable request_runnable = new UrlRequestRunnable(request_url, paramsJson, callback);

        if (api_udid.isEmpty()) {
            registerDevice(callback, request_runnable);
        } else {
            request_runnable.run();
        }
    }

    /**
     * Sends the stored push token to the device resource and records the outcome in
     * is_gcm_token_registered: true after onSuccess, false after onError or onNetworkError.
     * onAuthFailed, onArrayLoaded and onErrorWithParams only log and leave the flag as it was.
     * With no token stored, it returns before any request.
     */
    void uploadPushToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (prefs.getString("gcm_token", "").isEmpty())
            return;

        final Map<String, Object> map = new HashMap<>();
        map.put("push_token", prefs.getString("gcm_token", ""));
        updateDevice(map, new ApiCallback() {
            @Override
            public void onArrayLoaded(JSONArray data) {
                Log.d("TAG", " *** COULD NOT upload GCM Token to API");
            }

            @Override
            public void onSuccess(JSONObject data) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("is_gcm_token_registered", true);
                editor.apply();
            }

            @Override
            public void onError(String error) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("is_gcm_token_registered", false);
                editor.apply();
            }

            @Override
            public void onErrorWithParams(String error, Map<String, Object> params) {
                Log.d("TAG", " *** COULD NOT upload GCM Token to API");
            }

            @Override
            public void onAuthFailed() {
                Log.d("TAG", " *** COULD NOT upload GCM Token to API");
            }

            @Override
            public void onNetworkError(String error) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("is_gcm_token_registered", false);
                editor.apply();
            }
        });
    }

    /**
     * Makes sure a usable token exists, then runs callback, or error_callback when it cannot. If
     * no token was saved in the last ten minutes, or force is set, it fetches a new token from
     * token or token_fb with the given credentials. Otherwise it checks the stored token by
     * sending the user name with an empty password to token. A reply of AUTHENTICATION_FAILED
     * triggers one forced refetch, which takes the fetch branch and cannot recurse again. Every
     * success saves the returned token and restarts the ten-minute window.
     */
    private void ensureAuthenticated(final String user, final String passwd, final boolean force, final Runnable callback, final Runnable error_callback) {
        final int login_type = AuthHelper.getLoginType(appContext);
        final String u_user;

        u_user = AuthHelper.getUserName(appContext, login_type);

        // A forced call refetches even when the stored token is still fresh.
        if (getLastValidToken(appContext) == null || force) {
            // Null arguments are filled from AuthHelper only when not forced; a forced call passes
            // its arguments as they are.
            String __user = user == null && !force ? AuthHelper.getRefreshToken(appContext, login_type) : user;
            String __passwd = passwd == null && !force ? AuthHelper.getAppId(appContext, login_type) : passwd;

            // Login type 1 uses token_fb and a FacebookJsonRequest, which puts the password
            // argument into a Facebook-Access-Token header instead of Basic credentials.
            String resource_url = login_type == 1 ? "token_fb" : "token";

            final String user_temp = __user;
            final String user_passwd = __passwd;

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String new_token = null;
                    try {
                        new_token = response.getString("token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A reply without a token clears the saved token, so the next call fetches
                    // again, and the attempt counts as a failure.
                    if (new_token == null) {
                        saveToken(appContext, null);
                        if (error_callback != null)
                            error_callback.run();    // Authentication failed
                    } else {
                        saveToken(appContext, new_token);
                        // Only login types other than 1 store the credentials they used.
                        if (login_type != 1) {
                            saveLastValidUser(appContext, user_temp);
                            saveLastValidPasswd(appContext, user_passwd);
                        }
                        if (callback != null)
                            callback.run();
                    }
                }
            };
            // Any error while fetching fails at once; only the check branch below retries.
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    if (error_callback != null)
                        error_callback.run();
                }
            };

            AuthJsonRequest request;
            if (login_type == 1)
                request = new FacebookJsonRequest(Request.Method.GET, String.format("%s/%s", API_URL, resource_url), null, __user, __passwd, success, error);
            else
                request = new AuthJsonRequest(Request.Method.GET, String.format("%s/%s", API_URL, resource_url), null, __user, __passwd, success, error);
            addToQueue(request);
        } else {
            // Token seems valid, test it
            String resource_url = "token";

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String new_token = null;
                    try {
                        new_token = response.getString("token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A check reply without a token clears the stored token and fails, with no
                    // forced retry.
                    if (new_token == null) {
                        saveToken(appContext, null);
                        if (error_callback != null)
                            error_callback.run();    // Authentication failed
                    } else {
                        saveToken(appContext, new_token);
                        if (callback != null)
                            callback.run();
                    }
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    // The reason is taken in order from the body's message, the raw body, Volley's
                    // message and finally the exception class name, so it is never null when
                    // compared below.
                    String reason = "";
                    if (err.networkResponse != null) {
                        try {
                            String responseBody = new String(err.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            reason = data.getString("message");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (reason.isEmpty()) {
                            try {
                                reason = new String(err.networkResponse.data, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (err.getLocalizedMessage() != null) {
                        reason = err.getLocalizedMessage();
                    } else {
                        reason = err.getClass().getSimpleName();
                    }
                    if (reason.contentEquals("AUTHENTICATION_FAILED")) {
                        // Missing credentials are taken from AuthHelper.getAccessToken and
                        // getAppId before the forced refetch.
                        String __user = user == null ? AuthHelper.getAccessToken(appContext, login_type) : user;
                        String __passwd = passwd == null ? AuthHelper.getAppId(appContext, login_type) : passwd;
                        ensureAuthenticated(__user, __passwd, true, callback, error_callback);
                    } else if (error_callback != null)
                        error_callback.run();
                }
            };

            // u_user was read on entry. It goes with an empty password as Basic credentials, and a
            // success reply carries a token that replaces the stored one.
            AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, String.format("%s/%s", API_URL, resource_url), null, u_user, "", success, error);
            addToQueue(request);
        }
    }

    /**
     * Fetches the account after authenticating and passes data to onSuccess, or null when a
     * success reply has no data.
     */
    void fetchAccount(final AccountCallback callback) {
        final String resource_url = String.format("%s/%s/%s", API_URL, API_VERSION, "account");

        Runnable authenticated = new Runnable() {
            @Override
            public void run() {
                AuthJsonRequest request = new AuthJsonRequest(
                        Request.Method.GET,
                        resource_url,
                        null,
                        AuthHelper.getUserName(appContext, AuthHelper.getLoginType(appContext)), "",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                String status;
                                try {
                                    status = response.getString("status");
                                } catch (JSONException e) {
                                    if (callback != null)
                                        callback.onError("COULD_NOT_DECODE_RESPONSE");
                                    return;
                                }
                                if (status.contentEquals("success")) {
                                    JSONObject data = null;
                                    try {
                                        data = response.getJSONObject("data");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (callback != null)
                                        callback.onSuccess(data);
                                } else {
                                    String error;
                                    try {
                                        error = response.getString("message");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        error = "UNKNOWN_ERROR";
                                    }
                                    if (callback != null)
                                        callback.onError(error);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String reason = "";
                                // This listener also accepts a response with no body. When no
                                // message could be read, it falls back to Volley's message and
                                // then the exception class name, so onError receives a non-null
                                // reason.
                                if (error.networkResponse != null && error.networkResponse.data != null) {
                                    try {
                                        String responseBody = new String(error.networkResponse.data, "utf-8");
                                        JSONObject data = new JSONObject(responseBody);
                                        reason = data.getString("message");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (reason.isEmpty()) {
                                    if (error.getLocalizedMessage() != null)
                                        reason = error.getLocalizedMessage();
                                    else
                                        reason = error.getClass().getSimpleName();
                                }
                                if (callback != null)
                                    callback.onError(reason);
                            }
                        }
                );

                addToQueue(request);
            }
        };
        Runnable authentication_failed = new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onError("AUTHENTICATION_FAILED");
            }
        };

        // The account request runs only after a token is confirmed; authentication failure reaches
        // onError as AUTHENTICATION_FAILED.
        ensureAuthenticated(null, null, false, authenticated, authentication_failed);
    }

    /**
     * Fetches a job after authenticating; an invalid id returns without calling back. On success,
     * data.fields, a Base64 string, is decoded as UTF-8 JSON and put back under the same key as an
     * object before data reaches onSuccess.
     */
    void fetchJobDetails(final String tuid, final ApiCallback callback) {
        if (!isValidTuid(tuid))
            return;
        // Set up urls
        final String resource_url = String.format("%s/%s/%s/%s", API_URL, API_VERSION, "job", tuid);


        Runnable authenticated = new Runnable() {
            @Override
            public void run() {

                AuthJsonRequest request = new AuthJsonRequest(
                        Request.Method.GET,
                        resource_url,
                        null,
                        AuthHelper.getUserName(appContext, AuthHelper.getLoginType(appContext)), "",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.getString("status").contentEquals("success")) {
                                        JSONObject data = response.getJSONObject("data");
                                        byte[] field_bytes = Base64.decode(data.getString("fields"), Base64.DEFAULT);
                                        // Default used only if UTF-8 decoding throws, so the
                                        // fields key still becomes an empty object.
                                        String fields_str = "{}";
                                        try {
                                            fields_str = new String(field_bytes, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        // Decoded text that is not a JSON object throws here and
                                        // is reported as COULD_NOT_DECODE_RESPONSE through
                                        // onNetworkError.
                                        data.put("fields", new JSONObject(fields_str));
                                        if (callback != null)
                                            callback.onSuccess(data);
                                    } else {
                                        if (callback != null)
                                            callback.onError(response.getString("message"));
                                    }
                                } catch (JSONException e) {
                                    if (callback != null)
                                        callback.onNetworkError("COULD_NOT_DECODE_RESPONSE");
                                }
                            }
                        },
                        new ApiErrorListener(callback)
                );
                addToQueue(request);
            }
        };

        Runnable authentication_failed = new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onAuthFailed();
            }
        };

        ensureAuthenticated(null, null, false, authenticated, authentication_failed);
    }

    /**
     * Fetches a ticket without credentials; an invalid id returns silently. The callback is called
     * without null checks, so it must be supplied.
     */
    void fetchTicket(String tuid, final ApiCallback callback) {

        if (!isValidTuid(tuid))
            return;

        // Set up urls
        String resource_url = String.format("%s/%s/%s/%s", API_URL, API_VERSION, "ticket", tuid);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                resource_url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").contentEquals("success")) {
                                JSONObject data = response.getJSONObject("data");
                                callback.onSuccess(data);
                            } else {
                                callback.onError(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(e.getLocalizedMessage());
                        }
                    }
                },
                new ApiErrorListener(callback)
        );

        addToQueue(request);
    }

    /**
     * Posts a phone number to the newer ticket endpoint without credentials. Success is signalled
     * by onArrayLoaded with null, since nothing from the reply is passed on; a failed status is
     * logged and sent to onError.
     */
    void shareTicket(String tuid, final String phoneNumber, final ApiCallback callback) {

        if (!isValidTuid(tuid))
            return;

        // Set up urls
        String resource_url = String.format("%s/%s/%s/%s", API_URL, API_VERSION_NEW, "ticket", tuid);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("phone_number", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                resource_url,
                paramsJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").contentEquals("success")) {
                                callback.onArrayLoaded(null);
                            } else {
                                Log.d("TAG", "Couldnt share ticket"+response.getString("message"));
                                callback.onError(response.getString("message"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(e.getLocalizedMessage());
                        }
                    }
                },
                new ApiErrorListener(callback)
        );

        addToQueue(request);
    }

    /**
     * Same flow as fetchTicket, against the view_ticket path.
     */
    void viewTicket(String tuid, final ApiCallback callback) {

        if (!isValidTuid(tuid))
            return;

        // Set up urls
        String resource_url = String.format("%s/%s/%s/%s", API_URL, API_VERSION, "view_ticket", tuid);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                resource_url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").contentEquals("success")) {
                                JSONObject data = response.getJSONObject("data");
                                callback.onSuccess(data);
                            } else {
                                callback.onError(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(e.getLocalizedMessage());
                        }
                    }
                },
                new ApiErrorListener(callback)
        );

        addToQueue(request);
    }

    /**
     * Fetches a provider, site or service for kind 0, 1 or 2 without credentials; unknown kinds
     * and invalid ids return without calling back.
     */
    void fetchDetails(String tuid, final int kind, final ApiCallback callback) {
        if (!isValidTuid(tuid))
            return;

        String kind_str;
        switch (kind) {
            case 0:
                kind_str = "provider";
                break;
            case 1:
                kind_str = "site";
                break;
            case 2:
                kind_str = "service";
                break;
            default:
                return;
        }
        // Set up urls
        String resource_url = String.format("%s/%s/%s", API_VERSION, kind_str, tuid);

        AuthJsonRequest request = new AuthJsonRequest(
                Request.Method.GET,
                String.format("%s/%s", API_URL, resource_url),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").contentEquals("success")) {
                                if (callback != null)
                                    callback.onSuccess(response.getJSONObject("data"));
                            } else {
                                callback.onError(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            if (callback != null)
                                callback.onError("COULD_NOT_DECODE_RESPONSE");
                        }
                    }
                },
                new ApiErrorListener(callback)
        );
        addToQueue(request);
    }

    /**
     * Deletes a job after authenticating and reports nothing: the listener is empty, no error
     * listener is set, and authentication failure is ignored because the failure Runnable is null.
     */
    void deleteJob(String tuid) {

        if (tuid == null)
            return;
        if (!isValidTuid(tuid))
            return;

        // Set up urls
        final String resource_url = String.format("%s/%s/%s/%s", API_URL, API_VERSION, "job", tuid);

        Runnable authenticated = new Runnable() {
            @Override
            public void run() {

                AuthJsonRequest request = new AuthJsonRequest(
                        Request.Method.DELETE,
                        resource_url,
                        null,
                        AuthHelper.getUserName(appContext, AuthHelper.getLoginType(appContext)), "",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                            }
                        },
                        null
                );
                addToQueue(request);
            }
        };

        ensureAuthenticated(null, null, false, authenticated, null);
    }

    /**
     * Checks an account name against account_check without credentials. Problems in a reply map to
     * fixed codes: DATA_NOT_FOUND when data is missing, STATUS_FAILED for any other status and
     * STATUS_NULL when status is absent.
     */
    void fetchAccountCheck(String account, ApiCallback callback) {
        final ApiCallback supplied_callback = callback;
        String resource_url = String.format("%s/%s/%s/%s", API_URL, API_VERSION, "account_check", account);

        AuthJsonRequest request = new AuthJsonRequest(
            Request.Method.GET,
            resource_url,
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getString("status").equals("success")) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                callback.onSuccess(data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError("DATA_NOT_FOUND");
                            }
                        } else {
                            callback.onError("STATUS_FAILED");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError("STATUS_NULL");
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse != null) {
                        String reason = "";
                        try {
                            String body = new String(error.networkResponse.data, "utf-8");
                            JSONObject json = new JSONObject(body);
                            reason = json.getString("message");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (reason.isEmpty()) {
                            try {
                                reason = new String(error.networkResponse.data, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (supplied_callback != null) {
                            supplied_callback.onError(reason);
                        }
                    } else {
                        if (supplied_callback != null)
                            supplied_callback.onNetworkError(error.getLocalizedMessage());
                    }
                }
            }
        );
        addToQueue(request);
    }

    /**
     * Lists campaigns for an id without credentials. A success reply without data.campaigns still
     * calls onCampaignsLoaded, with an empty array. A reply without status counts as a failure and
     * reports its message, or an empty string.
     */
    void fetchCampaigns(String tuid, final QuestionCallback callback) {
        String resource_url = String.format("%s/%s/%s", API_VERSION, "campaigns", tuid);

        addToQueue(new AuthJsonRequest(
            Request.Method.GET,
            String.format("%s/%s", API_URL, resource_url),
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String status = "";
                    try {
                        status = response.getString("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (status.contentEquals("success")) {
                        JSONArray array = new JSONArray();
                        try {
                            array = response.getJSONObject("data").getJSONArray("campaigns");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onCampaignsLoaded(array);
                    } else {
                        String error = "";
                        try {
                            error = response.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onError(error);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse != null) {
                        String reason = "";
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            reason = data.getString("message");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (reason.isEmpty()) {
                            try {
                                reason = new String(error.networkResponse.data, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        callback.onError(reason);
                    } else {
                        callback.onError(error.getLocalizedMessage());
                    }
                }
            }
        ));
    }

    /**
     * Loads a campaign's questions; a null id or callback returns at once. Login type 0 sends the
     * stored api_udid in a Device header and returns silently when none is stored; other login
     * types authenticate first and send Basic credentials.
     */
    void fetchCampaignQuestions(String tuid, final QuestionCallback callback) {
        if (tuid == null)
            return;
        if (callback == null)
            return;

        String resource_url = String.format("%s/%s/%s", API_VERSION, "campaign", tuid);

        if (AuthHelper.getLoginType(appContext) == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            Map<String, String> params = new HashMap<>();
            String api_udid = prefs.getString("api_udid", null);
            if (api_udid == null)
                return;
            params.put("Device", api_udid);

            addToQueue(new AuthJsonRequest(
                Request.Method.GET,
                String.format("%s/%s", API_URL, resource_url),
                null,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String status = "";
                        try {
                            status = response.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (status.contentEquals("success")) {
                            JSONObject data = new JSONObject();
                            JSONArray array = new JSONArray();
                            try {
                                // Questions are read before data, so a missing questions array
                                // leaves both the array and data empty even when data exists.
                                array = response.getJSONObject("data").getJSONArray("questions");
                                data = response.getJSONObject("data");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onQuestionsLoaded(array, data);
                        } else {
                            String error = "";
                            try {
                                error = response.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onError(error);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null) {
                            String reason = "";
                            try {
                                String responseBody = new String(error.networkResponse.data, "utf-8");
                                JSONObject data = new JSONObject(responseBody);
                                reason = data.getString("message");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (reason.isEmpty()) {
                                try {
                                    reason = new String(error.networkResponse.data, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            callback.onError(reason);
                        } else {
                            callback.onError(error.getLocalizedMessage());
                        }
                    }
                }
            ));
        } else {
            Runnable authenticated = new Runnable() {
                @Override
                public void run() {
                    AuthJsonRequest request = new AuthJsonRequest(
                        Request.Method.GET,
                        String.format("%s/%s", API_URL, resource_url),
                        null,
                        AuthHelper.getUserName(appContext, AuthHelper.getLoginType(appContext)), "",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                String status = "";
                                try {
                                    status = response.getString("status");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (status.contentEquals("success")) {
                                    JSONObject data = new JSONObject();
                                    JSONArray array = new JSONArray();
                                    try {
                                        array = response.getJSONObject("data").getJSONArray("questions");
                                        data = response.getJSONObject("data");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    callback.onQuestionsLoaded(array, data);
                                } else {
                                    String error = "";
                                    try {
                                        error = response.getString("message");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    callback.onError(error);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (error.networkResponse != null) {
                                    String reason = "";
                                    try {
                                        String responseBody = new String(error.networkResponse.data, "utf-8");
                                        JSONObject data = new JSONObject(responseBody);
                                        reason = data.getString("message");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (reason.isEmpty()) {
                                        try {
                                            reason = new String(error.networkResponse.data, "utf-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    callback.onError(reason);
                                } else {
                                    callback.onError(error.getLocalizedMessage());
                                }
                            }
                        }
                    );
                    addToQueue(request);
                }
            };

            Runnable authentication_failed = new Runnable() {
                @Override
                public void run() {
                    // Authentication failure reaches onError with an empty string.
                    callback.onError("");
                }
            };

            ensureAuthenticated(null, null, false, authenticated, authentication_failed);
        }
    }

    /**
     * Loads appointment slices for a service without credentials; a null service id reports
     * MISSING_PARAMS. The id is passed back with the slices, so a caller with several requests
     * open can tell the replies apart.
     */
    void fetchAppointmentSlices(String serviceId, final AppointmentSlicesCallback callback) {
        if (serviceId == null) {
            if (callback != null)
                callback.onError("MISSING_PARAMS");
            return;
        }
        final String supplied_service_id = serviceId;
        String resource_url = String.format("%s/%s/%s", API_VERSION, "appointments", serviceId);
        addToQueue(new JsonObjectRequest(
            Request.Method.GET,
            String.format("%s/%s", API_URL, resource_url),
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String status = "";
                    try {
                        status = response.getString("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (status.contentEquals("success")) {
                        JSONArray data = null;
                        try {
                            data = response.getJSONObject("data").getJSONArray("slices");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A success reply without data.slices becomes DATA_NOT_FOUND, and any
                        // other status becomes STATUS_FAILED; the server's message is not passed
                        // on.
                        if (callback != null && data != null)
                            callback.onSlicesLoaded(data, supplied_service_id);
                        else if (callback != null)
                            callback.onError("DATA_NOT_FOUND");
                    } else if (callback != null) {
                        callback.onError("STATUS_FAILED");
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse != null) {
                        String reason = "";
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            reason = data.getString("message");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (reason.isEmpty()) {
                            try {
                                reason = new String(error.networkResponse.data, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (callback != null)
                            callback.onError(reason);
                    } else {
                        if (callback != null)
                            callback.onError(error.getLocalizedMessage());
                    }
                }
            }
        ));
    }

    /**
     * Fetches a token with explicit credentials. onSuccess gets the whole reply as soon as it
     * holds a token, before the token is saved. A reply without a token clears the stored one and
     * reports TOKEN_NULL through onNetworkError. Stored credentials are updated only for login
     * types other than 1.
     */
    void requestToken(final String user, final String passwd, final ApiCallback callback) {
        final int login_type = AuthHelper.getLoginType(appContext);
        addToQueue(new AuthJsonRequest(
            Request.Method.GET,
            String.format("%s/%s", API_URL, "token"),
            null,
            user, passwd,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String new_token = null;
                    try {
                        new_token = response.getString("token");
                        callback.onSuccess(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (new_token == null) {
                        saveToken(appContext, null);
                        callback.onNetworkError("TOKEN_NULL");
                    } else {
                        saveToken(appContext, new_token);
                        if (login_type != 1) {
                            saveLastValidUser(appContext, user);
                            saveLastValidPasswd(appContext, passwd);
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse != null) {
                        String reason = "";
                        try {
                            String responseBody = new String(error.networkResponse.data, "utf-8");
                            JSONObject data = new JSONObject(responseBody);
                            reason = data.getString("message");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (reason.isEmpty()) {
                            try {
                                reason = new String(error.networkResponse.data, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (callback != null)
                            callback.onError(reason);
                    } else {
                        if (callback != null)
                            callback.onNetworkError(error.getLocalizedMessage());
                    }
                }
            }
        ));
    }

    /**
     * Invalid ids return silently. The push-token upload and the tuid update both go through
     * updateDevice. On an unregistered device with a stored push token, the first starts
     * registration and the second is parked until registration answers; the callback hears only
     * about the tuid update.
     */
    void linkTuid(String tuid, final ApiCallback callback) {
        if (!isValidTuid(tuid))
            return;
        uploadPushToken();
        Map<String, Object> map = new HashMap<>();
        map.put("tuid", tuid);
        updateDevice(map, callback);
    }

    /**
     * Outcome hooks shared by many endpoints; which ones fire depends on the method, e.g. lists
     * arrive through onArrayLoaded and single objects through onSuccess.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject data);

        void onArrayLoaded(JSONArray data);

        void onError(String error);

        /**
         * Used instead of onError when an ApiErrorListener was built with extra params.
         */
        void onErrorWithParams(String error, Map<String, Object> params);

        /**
         * Fired by ApiErrorListener and the registration listeners when the server's message is
         * AUTHENTICATION_FAILED, and by some methods when their authentication step fails.
         */
        void onAuthFailed();

        /**
         * Receives failures with no HTTP response, plus a few decode failures.
         */
        void onNetworkError(String error);
    }

    public interface AccountCallback {
        void onSuccess(JSONObject account_info);

        void onError(String error);
    }

    public interface LoginCallback {
        void onLoginSuccess(String user);

        void onLoginError(String error);
    }

    public interface QuestionCallback {
        void onQuestionsLoaded(JSONArray questions, JSONObject campaign_json);

        void onCampaignsLoaded(JSONArray campaigns);

        void onError(String error);

        /**
         * published is true when the post succeeded, and false on an HTTP or network error or a
         * failed authentication.
         */
        void onAnswerResult(String q_id, boolean published);
    }

    public interface TicketCallback {
        void onSuccess(JSONObject ticket_json);

        void onError(String error);
    }

    public interface AppointmentSlicesCallback {
        /**
         * in_response_to is the service id the slices were requested for.
         */
        void onSlicesLoaded(JSONArray slices, String in_response_to);

        void onError(String error);
    }

    /**
     * LRU bitmap cache keyed by URL. sizeOf counts bytes, so the maximum passed in is a byte
     * budget, and the least recently used bitmaps are evicted once it is exceeded.
     */
    public class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    /**
     * JsonObjectRequest with a JSON content type and optional headers. The constructor used
     * decides the headers: none, Basic credentials built from user and password, or a
     * caller-supplied map such as the Device header.
     */
    private class AuthJsonRequest extends JsonObjectRequest {

        private String username = null;
        private String password = null;

        private final Map<String, String> headers;

        AuthJsonRequest(int method, String url, JSONObject data, Response.Listener<JSONObject> success, Response.ErrorListener error) {
            super(method, url, data, success, error);
            this.headers = null;
        }

        /**
         * Used for token checks and authenticated endpoints; a null user or password means no
         * Authorization header is sent.
         */
        AuthJsonRequest(int method, String url, JSONObject data, String user, String passwd,
                        Response.Listener<JSONObject> success, Response.ErrorListener error) {
            super(method, url, data, success, error);
            this.password = passwd;
            this.username = user;
            this.headers = null;
        }

        /**
         * Used for Device-header requests; the credentials stay null, so only the given headers
         * are sent.
         */
        AuthJsonRequest(int method, String url, JSONObject data, Map<String, String> headers,
                        Response.Listener<JSONObject> success, Response.ErrorListener error) {
            super(method, url, data, success, error);
            this.password = null;
            this.username = null;
            this.headers = headers;
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            // Both parts must be non-null; an empty password still counts. User u with password ''
            // gives the text 'u:', which is Base64-encoded without line wrapping and placed after
            // 'Basic '.
            if (username != null && password != null) {
                String credentials = String.format("%s:%s", this.username, this.password);
                String base64EncodedCredentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", base64EncodedCredentials);
            }
            // Added after the credentials, so a map containing Authorization would replace the
            // Basic value.
            if (this.headers != null)
                headers.putAll(this.headers);
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/json";
        }

        @Override
        public byte[] getBody() {
            return super.getBody();
        }

    }

    /**
     * Shared error handler. It reads the server's message from an HTTP error body and routes
     * AUTHENTICATION_FAILED to onAuthFailed, other messages to onError or onErrorWithParams, and
     * failures without a response to onNetworkError.
     */
    private class ApiErrorListener implements Response.ErrorListener {

        final ApiCallback callback;
        final Map<String, Object> extraParams;

        ApiErrorListener(ApiCallback callback) {
            this.callback = callback;
            this.extraParams = null;
        }

        ApiErrorListener(ApiCallback callback, Map<String, Object> extraParams) {
            this.callback = callback;
            this.extraParams = extraParams;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error.networkResponse != null) {
                String reason = "";
                try {
                    String responseBody = new String(error.networkResponse.data, "utf-8");
                    JSONObject data = new JSONObject(responseBody);
                    reason = data.getString("message");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (reason.contentEquals("AUTHENTICATION_FAILED")) {
                    if (callback != null)
                        callback.onAuthFailed();
                } else {
                    // When the message could not be read, the raw body text is reported instead.
                    if (reason.isEmpty()) {
                        try {
                            reason = new String(error.networkResponse.data, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    if (callback != null) {
                        if (extraParams == null)
                            callback.onError(reason);
                        else
                            callback.onErrorWithParams(reason, extraParams);
                    }
                }
            } else {
                if (error.getLocalizedMessage() != null) {
                    if (callback != null)
                        callback.onNetworkError(error.getLocalizedMessage());
                } else {
                    if (callback != null)
                        callback.onNetworkError(error.getClass().getSimpleName());
                }
            }
        }
    }

    /**
     * Token request for login type 1. It replaces the whole header map with a single
     * Facebook-Access-Token header carrying the password argument, and sends no headers when that
     * is null.
     */
    private class FacebookJsonRequest extends AuthJsonRequest {
        FacebookJsonRequest(int method, String url, JSONObject data, String user, String passwd,
                            Response.Listener<JSONObject> success, Response.ErrorListener error) {
            super(method, url, data, user, passwd, success, error);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            if (super.password != null) {
                headers.put("Facebook-Access-Token", super.password);
            }
            return headers;
        }
    }

    /**
     * A PUT kept until run so its URL can be completed first. updateDevice creates it, and the
     * registration code appends the device id before running it.
     */
    class UrlRequestRunnable implements Runnable {
        final ApiCallback callback;
        final Map<String, Object> extraParams = null;
        final JSONObject body;
        String url;

        UrlRequestRunnable(String url, JSONObject params, ApiCallback callback) {
            this.url = url;
            this.body = params;
            this.callback = callback;
        }

        /**
         * Plain string concatenation, so the URL must already end in a slash.
         */
        void appendPath(String path) {
            url += path;
        }

        /**
         * Each run builds and queues a new request without credentials, so running it twice sends
         * two PUTs.
         */
        @Override
        public void run() {
            JsonObjectRequest request = new AuthJsonRequest(
                Request.Method.PUT,
                url,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only the exact text success counts; data is then passed to
                            // onSuccess.
                            if (response.getString("status").contentEquals("success")) {
                                if (callback != null)
                                    callback.onSuccess(response.getJSONObject("data"));
                            } else {
                                if (callback != null) {
                                    if (extraParams == null)
                                        callback.onError(response.getString("message"));
                                    else
                                        callback.onErrorWithParams(response.getString("message"), extraParams);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                if (extraParams == null)
                                    callback.onError(e.getLocalizedMessage());
                                else
                                    callback.onErrorWithParams(e.getLocalizedMessage(), extraParams);
                            }
                        }
                    }
                },
                new ApiErrorListener(callback, extraParams)
            );
            addToQueue(request);
        }
    }

}
