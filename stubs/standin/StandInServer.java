/*
 * Stand-in for the app's three servers, which cannot be reached from here: the tickets API
 * (RequestManager, base soler.api_url), the device API (DeviceRegistrationTask, base
 * soler.device_api_url) and the distance service (DistanceMatrixClient, base
 * soler.distance_api_url). One JDK HttpServer on 127.0.0.1 serves all three; their paths do not
 * collide (the device API's /1.0/device and /1.0/view_ticket mean the same as the tickets API's).
 * State lives in memory, seeded from stubs/standin/data.json, and every answer is computed from it.
 * The providers' logos all point at one placeholder image, stubs/standin/logo.png, served here too.
 *
 * Tests: Maven sets the three base URLs to one reserved port on 127.0.0.1 for the whole test JVM;
 * StandInServer.shared() starts the server there, server.reset() for a fresh seed, server.requests() for the
 * "METHOD path body" lines received since. Manual runs: java standin.StandInServer prints the URL.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private static final double DRIVING_SPEED = 40 / 3.6; // metres per second
    private static StandInServer shared;

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, JSONObject> providers = new LinkedHashMap<>();
    private final Map<String, JSONObject> sites = new LinkedHashMap<>();
    private final Map<String, JSONObject> services = new LinkedHashMap<>();
    private final Map<String, JSONObject> slices = new LinkedHashMap<>();
    private final Map<String, JSONObject> campaigns = new LinkedHashMap<>();
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>(); // token -> account email
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> jobs = new LinkedHashMap<>();
    private final List<JSONObject> tickets = new ArrayList<>(); // queue order

    private StandInServer() throws IOException {
        // the port of soler.api_url where a run set it (Maven's tests do), else any free one
        String url = System.getProperty("soler.api_url", "");
        int port = url.startsWith("http://127.0.0.1:") ? Integer.parseInt(url.substring(17)) : 0;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        reset();
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized StandInServer shared() {
        if (shared == null) {
            try {
                shared = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String url = "http://127.0.0.1:" + shared.server.getAddress().getPort();
            System.setProperty("soler.api_url", url);
            System.setProperty("soler.device_api_url", url);
            System.setProperty("soler.distance_api_url", url);
        }
        return shared;
    }

    public static void main(String[] args) {
        shared();
        System.out.println("StandInServer listening on " + System.getProperty("soler.api_url"));
    }

    public synchronized void reset() {
        requests.clear();
        for (Map<?, ?> m : List.of(providers, sites, services, slices, campaigns, accounts, tokens, devices, jobs))
            m.clear();
        tickets.clear();
        try {
            JSONObject seed = new JSONObject(new String(file("data.json"), StandardCharsets.UTF_8));
            load(seed, "providers", "id", providers);
            // every provider's logo is the placeholder that this server serves
            for (JSONObject p : providers.values())
                p.put("logo_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png");
            load(seed, "sites", "id", sites);
            load(seed, "services", "id", services);
            load(seed, "slices", "id", slices);
            load(seed, "campaigns", "id", campaigns);
            load(seed, "accounts", "email", accounts);
            long now = System.currentTimeMillis();
            JSONArray seedTickets = seed.getJSONArray("tickets");
            for (int i = 0; i < seedTickets.length(); i++) {
                JSONObject t = seedTickets.getJSONObject(i);
                tickets.add(t.put("issue_date", date(now - t.getLong("age") * 60000, "yyyy-MM-dd HH:mm:ssZ")));
            }
            for (JSONObject s : slices.values())
                s.put("start", (now / 3600000 + s.getLong("in_hours")) * 3600000).put("booked", 0);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read stubs/standin/data.json", e);
        }
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** A file of stubs/standin: from the class path where it was copied there, else from the source tree. */
    private static byte[] file(String name) throws IOException {
        InputStream resource = StandInServer.class.getResourceAsStream(name);
        try (InputStream in = resource != null ? resource : new FileInputStream("stubs/standin/" + name)) {
            return in.readAllBytes();
        }
    }

    private static void load(JSONObject seed, String name, String key, Map<String, JSONObject> into) throws JSONException {
        JSONArray list = seed.getJSONArray(name);
        for (int i = 0; i < list.length(); i++)
            into.put(list.getJSONObject(i).getString(key), list.getJSONObject(i));
    }

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals("/logo.png")) {
            reply(ex, 200, "image/png", file("logo.png"));
            return;
        }
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        JSONObject answer;
        synchronized (this) {
            requests.add(method + " " + ex.getRequestURI() + " " + body);
            try {
                answer = route(method, ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders(), body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
            } catch (Failure f) {
                code = f.code;
                answer = failed(f.getMessage());
            } catch (JSONException e) {
                code = 400;
                answer = failed("INVALID_PARAMS");
            }
        }
        reply(ex, code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject route(String method, String path, String query, Headers h, JSONObject in) throws JSONException {
        // "/1.0/<what>/<id>" on both APIs; "/token", "/token_fb" and "/distancematrix/json" have no version
        String[] p = path.substring(1).split("/");
        boolean versioned = p[0].matches("\\d+\\.\\d+");
        String what = versioned && p.length > 1 ? p[1] : p[0];
        String id = versioned && p.length > 2 ? p[2] : null;
        switch (method + " " + what) {
            case "GET token": return token(h);
            case "GET token_fb": return new JSONObject().put("token", newToken(fbAccount(h.getFirst("Facebook-Access-Token"))));
            case "GET distancematrix": return distance(query);
            case "POST account": {
                JSONObject acc = login(in);
                return ok(accountView(acc).put("token", newToken(acc)));
            }
            case "GET account": return ok(accountView(account(h)));
            case "GET account_check": return ok(new JSONObject().put("email", need(id)).put("email_exists", accounts.containsKey(id)));
            case "GET providers": return ok(new JSONArray(providers.values()));
            case "GET sites": return ok(new JSONObject().put("sites", sitesOf(id)));
            case "GET site": return ok(siteDetails(find(sites, id, "SITE_NOT_FOUND")));
            case "GET service": return ok(serviceDetails(find(services, id, "SERVICE_NOT_FOUND")));
            case "GET appointments": return ok(new JSONObject().put("slices", slicesOf(find(services, id, "SERVICE_NOT_FOUND"))));
            case "POST ticket": return id == null ? ok(new JSONObject().put("job", issue(account(h), in))) : ok(share(ticket(id), in));
            case "GET ticket":
            case "GET view_ticket": return ok(ticketView(ticket(id)));
            case "PUT ticket": account(h);
                return ok(ticketView(setStatus(ticket(id), in.optString("status"))));
            case "GET job": return ok(job(account(h), id));
            case "DELETE job": return ok(job(account(h), id).put("status", "DROPPED"));
            case "POST device": return ok(register(in));
            case "PUT device": return ok(updateDevice(find(devices, id, "DEVICE_NOT_FOUND"), in));
            case "DELETE device": return ok(deleteDevice(find(devices, id, "DEVICE_NOT_FOUND"), in));
            case "GET campaigns": return ok(new JSONObject().put("campaigns", campaignsOf(find(providers, id, "PROVIDER_NOT_FOUND"))));
            case "GET campaign": return ok(campaignDetails(campaign(h, id)));
            case "POST campaign": return ok(answer(campaign(h, id), in));
            default: throw new Failure(404, "NOT_FOUND");
        }
    }

    // --- accounts and tokens

    private JSONObject token(Headers h) throws JSONException {
        String[] c = basic(h);
        if (c != null && tokens.containsKey(c[0]))
            return new JSONObject().put("token", c[0]); // a live token checks out as itself
        JSONObject acc = c == null ? null : accounts.get(c[0]);
        if (acc == null || !acc.getString("password").equals(c[1]))
            throw new Failure(401, "AUTHENTICATION_FAILED");
        return new JSONObject().put("token", newToken(acc));
    }

    private JSONObject login(JSONObject in) throws JSONException {
        if (in.has("fb_token"))
            return fbAccount(in.getString("fb_token"));
        JSONObject acc = accounts.get(need(in.optString("email")));
        if (acc == null) {
            need(in.optString("password"));
            acc = new JSONObject(in.toString()).put("verified", true);
            accounts.put(acc.getString("email"), acc);
        } else if (!acc.getString("password").equals(in.optString("password"))) {
            throw new Failure(401, "AUTHENTICATION_FAILED");
        }
        return acc;
    }

    private JSONObject fbAccount(String fbToken) throws JSONException {
        if (fbToken == null || fbToken.isEmpty())
            throw new Failure(401, "AUTHENTICATION_FAILED");
        String email = "fb:" + fbToken;
        if (!accounts.containsKey(email))
            accounts.put(email, new JSONObject().put("email", email).put("password", "").put("verified", true));
        return accounts.get(email);
    }

    private String newToken(JSONObject acc) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, acc.getString("email"));
        return token;
    }

    /** The account whose token the request carries as Basic user name. */
    private JSONObject account(Headers h) {
        String[] c = basic(h);
        if (c == null || !tokens.containsKey(c[0]))
            throw new Failure(401, "AUTHENTICATION_FAILED");
        return accounts.get(tokens.get(c[0]));
    }

    private static String[] basic(Headers h) {
        String auth = h.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static JSONObject accountView(JSONObject acc) throws JSONException {
        JSONObject view = new JSONObject(acc.toString());
        view.remove("password");
        return view.put("metrics", new JSONObject().put("time", new JSONObject().put("waiting", acc.optInt("saved"))));
    }

    // --- providers, sites, services, appointment slices

    private JSONArray sitesOf(String providerId) throws JSONException {
        if (providerId != null)
            find(providers, providerId, "PROVIDER_NOT_FOUND");
        JSONArray list = new JSONArray();
        for (JSONObject s : sites.values())
            if (providerId == null || providerId.equals(s.getString("provider")))
                list.put(siteView(s));
        return list;
    }

    private JSONObject siteView(JSONObject site) throws JSONException {
        return new JSONObject(site.toString()).put("provider", providers.get(site.getString("provider")));
    }

    private JSONObject siteDetails(JSONObject site) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : services.values())
            if (s.getString("site").equals(site.getString("id")))
                list.put(serviceView(s));
        return new JSONObject().put("site", siteView(site)).put("provider", providers.get(site.getString("provider")))
                .put("services", list);
    }

    private JSONObject serviceDetails(JSONObject service) throws JSONException {
        JSONObject site = sites.get(service.getString("site"));
        return new JSONObject().put("service", serviceView(service)).put("site", siteView(site))
                .put("provider", providers.get(site.getString("provider")));
    }

    private JSONObject serviceView(JSONObject service) throws JSONException {
        JSONObject view = new JSONObject(service.toString());
        String today = date(System.currentTimeMillis(), "yyyy-MM-dd");
        int issuedToday = 0, waiting = 0;
        for (JSONObject t : tickets) {
            if (!t.getString("service").equals(service.getString("id")))
                continue;
            if (t.getString("issue_date").startsWith(today))
                issuedToday++;
            if (t.getString("status").equals("WAIT"))
                waiting++;
        }
        view.getJSONObject("metrics").put("tickets", new JSONObject().put("issued_today", issuedToday)
                .put("daily_issue_quota", service.getInt("quota")).put("remaining", waiting));
        return view;
    }

    private JSONArray slicesOf(JSONObject service) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : slices.values())
            if (s.getString("service").equals(service.getString("id")))
                list.put(sliceView(s));
        return list;
    }

    private static JSONObject sliceView(JSONObject slice) throws JSONException {
        return new JSONObject().put("id", slice.getString("id"))
                .put("start_time", date(slice.getLong("start"), "yyyy-MM-dd'T'HH:mm:ssZ"))
                .put("day", date(slice.getLong("start"), "yyyy-MM-dd"))
                .put("exhausted", slice.getInt("booked") >= slice.getInt("capacity"));
    }

    // --- tickets and jobs

    /** POST ticket: a job that the queue works at once, DONE with a new ticket or FAILED with a reason. */
    private JSONObject issue(JSONObject acc, JSONObject in) throws JSONException {
        JSONObject service = find(services, need(in.optString("service_id")), "SERVICE_NOT_FOUND");
        JSONObject device = find(devices, in.optString("device_id"), "DEVICE_NOT_FOUND");
        JSONObject slice = in.has("appointment_slice_id") ? find(slices, in.getString("appointment_slice_id"), "SLICE_NOT_FOUND") : null;
        if (!acc.optBoolean("verified"))
            throw new Failure(403, "ACCOUNT_NOT_VERIFIED");
        String jid = UUID.randomUUID().toString();
        JSONObject job = new JSONObject().put("_id", jid).put("id", jid).put("status", "PENDING")
                .put("job_action", "ISSUE_TICKET").put("enable", 1).put("label", service.getString("name")).put("account", acc.getString("email"))
                .put("created", date(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ssZ"));
        JSONObject answer = new JSONObject(job.toString());
        JSONObject fields = new JSONObject();
        int quota = service.getInt("quota");
        if (quota > 0 && serviceView(service).getJSONObject("metrics").getJSONObject("tickets").getInt("issued_today") >= quota) {
            fields.put("meta", new JSONObject().put("error", new JSONObject().put("message", "DEPLETED")));
        } else if (slice != null && slice.getInt("booked") >= slice.getInt("capacity")) {
            fields.put("meta", new JSONObject().put("error", new JSONObject().put("message", "ISSUE_APPOINTMENT_SLICE_DEPLETED")));
        } else {
            int count = 1;
            for (JSONObject t : tickets)
                if (t.getString("service").equals(service.getString("id")))
                    count++;
            JSONObject ticket = new JSONObject().put("tuid", UUID.randomUUID().toString())
                    .put("service", service.getString("id")).put("status", "WAIT").put("jid", jid)
                    .put("printable", String.format(Locale.US, "%s%03d", service.getString("letter"), count))
                    .put("issue_date", job.getString("created")).put("account", acc.getString("email"));
            if (slice != null) {
                slice.put("booked", slice.getInt("booked") + 1);
                ticket.put("appointment_slice", new JSONObject().put("aid", slice.getString("id"))
                        .put("start_time", sliceView(slice).getString("start_time")));
            }
            tickets.add(ticket);
            append(device, "tuids", ticket.getString("tuid"));
            acc.put("saved", acc.optInt("saved") + ticketView(ticket).getJSONObject("metrics").getInt("time_remaining"));
            fields.put("ticket", new JSONObject().put("tuid", ticket.getString("tuid")));
        }
        jobs.put(jid, job.put("status", fields.has("ticket") ? "DONE" : "FAILED")
                .put("fields", Base64.getEncoder().encodeToString(fields.toString().getBytes(StandardCharsets.UTF_8))));
        return answer;
    }

    private JSONObject job(JSONObject acc, String id) {
        JSONObject job = find(jobs, id, "JOB_NOT_FOUND");
        if (!job.optString("account").equals(acc.optString("email")))
            throw new Failure(404, "JOB_NOT_FOUND");
        return job;
    }

    /** A ticket by its tuid or by the QR value that resolves to it. */
    private JSONObject ticket(String id) throws JSONException {
        for (JSONObject t : tickets)
            if (t.getString("tuid").equals(id) || t.optString("qr").equals(id))
                return t;
        throw new Failure(404, "TICKET_NOT_FOUND");
    }

    private JSONObject ticketView(JSONObject ticket) throws JSONException {
        JSONObject service = services.get(ticket.getString("service"));
        JSONObject site = sites.get(service.getString("site"));
        int ahead = 0;
        String current = "";
        for (JSONObject t : tickets) {
            if (t == ticket)
                break;
            if (!t.getString("service").equals(service.getString("id")))
                continue;
            if (t.getString("status").equals("WAIT"))
                ahead++;
            else if (t.getString("status").equals("SERVING") || t.getString("status").equals("CALLING"))
                current = t.getString("printable");
        }
        if (!ticket.getString("status").equals("WAIT"))
            ahead = 0;
        int avg = service.getJSONObject("metrics").getJSONObject("time").getJSONObject("waiting").getInt("avg");
        // the one being served may end now or take a whole turn more: the wait lies one turn either side
        return new JSONObject(ticket.toString())
                .put("start_service", new JSONObject().put("id", service.getString("id")).put("name", service.getString("name")))
                .put("site", new JSONObject().put("id", site.getString("id")).put("name", site.getString("name")))
                .put("provider", providers.get(site.getString("provider")))
                .put("slot", ticket.has("slot") ? ticket.getJSONObject("slot") : new JSONObject())
                .put("stage", new JSONObject().put("start", ticket.optString("stage_start", ticket.getString("issue_date")))
                        .put("end", ""))
                .put("metrics", new JSONObject().put("tickets_remaining", ahead).put("time_remaining", ahead * avg)
                        .put("time_remaining_best", Math.max(ahead - 1, 0) * avg)
                        .put("time_remaining_worst", ahead == 0 ? 0 : (ahead + 1) * avg)
                        .put("current_ticket", current));
    }

    private JSONObject setStatus(JSONObject ticket, String status) throws JSONException {
        if (!status.equals("ON_HOLD") && !status.equals("DUMPED"))
            throw new Failure(400, "INVALID_STATUS");
        return ticket.put("status", status).put("stage_start", date(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ssZ"));
    }

    private JSONObject share(JSONObject ticket, JSONObject in) throws JSONException {
        append(ticket, "shared_with", need(in.optString("phone_number")));
        return new JSONObject().put("tuid", ticket.getString("tuid")).put("phone_number", in.getString("phone_number"));
    }

    // --- devices

    private JSONObject register(JSONObject in) throws JSONException {
        // an empty device_id (registerDeviceUdid can run before anything stored "udid") gets a device of its own
        String deviceId = in.optString("device_id");
        JSONObject device = null;
        for (JSONObject d : devices.values())
            if (!deviceId.isEmpty() && d.optString("device_id").equals(deviceId))
                device = d;
        if (device == null) {
            device = new JSONObject().put("id", UUID.randomUUID().toString());
            devices.put(device.getString("id"), device);
        }
        for (String key : List.of("device_id", "os", "app_name", "push_token"))
            if (in.has(key))
                device.put(key, in.get(key));
        return device;
    }

    private JSONObject updateDevice(JSONObject device, JSONObject in) throws JSONException {
        for (java.util.Iterator<String> keys = in.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = key.equals("tuid") ? ticket(in.getString(key)).getString("tuid") : in.get(key);
            if (key.equals("tuid"))
                append(device, "tuids", value);
            device.put(key, value);
        }
        return device;
    }

    /** With a tuid in the body the device stops tracking that ticket; without one the device is deleted. */
    private JSONObject deleteDevice(JSONObject device, JSONObject in) throws JSONException {
        if (!in.has("tuid")) {
            devices.remove(device.getString("id"));
            return new JSONObject().put("id", device.getString("id"));
        }
        JSONArray kept = new JSONArray();
        JSONArray tracked = device.optJSONArray("tuids");
        for (int i = 0; tracked != null && i < tracked.length(); i++)
            if (!tracked.getString(i).equals(in.getString("tuid")))
                kept.put(tracked.getString(i));
        return device.put("tuids", kept);
    }

    // --- campaigns

    private JSONArray campaignsOf(JSONObject provider) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : campaigns.values())
            if (c.getString("provider").equals(provider.getString("id")))
                list.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")));
        return list;
    }

    /** A campaign, for a registered device (header Device) or an account's token. */
    private JSONObject campaign(Headers h, String id) {
        if (h.getFirst("Device") != null)
            find(devices, h.getFirst("Device"), "DEVICE_NOT_FOUND");
        else
            account(h);
        return find(campaigns, id, "CAMPAIGN_NOT_FOUND");
    }

    private JSONObject campaignDetails(JSONObject campaign) throws JSONException {
        return new JSONObject().put("campaign", new JSONObject().put("id", campaign.getString("id")).put("name", campaign.getString("name")))
                .put("provider", providers.get(campaign.getString("provider"))).put("questions", campaign.getJSONArray("questions"));
    }

    private JSONObject answer(JSONObject campaign, JSONObject in) throws JSONException {
        JSONArray questions = campaign.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++)
            if (questions.getJSONObject(i).getString("id").equals(in.optString("question_id"))) {
                append(campaign, "answers", in);
                return in;
            }
        throw new Failure(404, "QUESTION_NOT_FOUND");
    }

    // --- distance service: great-circle distance, duration at a fixed driving speed

    private static JSONObject distance(String query) throws JSONException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : (query == null ? "" : query).split("&"))
            params.put(pair.substring(0, Math.max(pair.indexOf('='), 0)), pair.substring(pair.indexOf('=') + 1));
        double[] from, to;
        try {
            from = latLng(params.get("origins"));
            to = latLng(params.get("destinations"));
        } catch (RuntimeException e) {
            return new JSONObject().put("status", "INVALID_REQUEST");
        }
        double dLat = Math.toRadians(to[0] - from[0]), dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
        long seconds = Math.round(metres / DRIVING_SPEED);
        JSONObject element = new JSONObject().put("status", "OK")
                .put("distance", new JSONObject().put("text", String.format(Locale.US, "%.1f km", metres / 1000.0)).put("value", metres))
                .put("duration", new JSONObject().put("text", (seconds + 59) / 60 + " mins").put("value", seconds));
        return new JSONObject().put("status", "OK")
                .put("rows", new JSONArray().put(new JSONObject().put("elements", new JSONArray().put(element))));
    }

    private static double[] latLng(String value) {
        String[] parts = value.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    // --- helpers

    private static <T> T find(Map<String, T> map, String id, String error) {
        T found = id == null ? null : map.get(id);
        if (found == null)
            throw new Failure(404, error);
        return found;
    }

    private static void append(JSONObject record, String key, Object value) throws JSONException {
        record.put(key, (record.has(key) ? record.getJSONArray(key) : new JSONArray()).put(value));
    }

    private static String need(String value) {
        if (value == null || value.isEmpty())
            throw new Failure(400, "MISSING_PARAMS");
        return value;
    }

    private static String date(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", "success").put("data", data);
    }

    private static JSONObject failed(String message) {
        try {
            return new JSONObject().put("status", "failed").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
