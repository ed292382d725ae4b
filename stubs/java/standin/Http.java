/*
 * The HTTP side of the stand-in (see StandIn): the app's API, shaped as the app's code reads it,
 * plus the pages its settings point at, a billing gateway page that never takes money, and a
 * placeholder expert photo. User endpoints want the session cookie set by /auth (401 without it).
 */
package standin;

import static standin.StandIn.obj;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.*;
import org.json.*;

final class Http implements HttpHandler {
    private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8",
            HTML = "text/html; charset=utf-8";
    private static final byte[] PHOTO = png(180, 190, 200);
    private final StandIn s;

    Http(StandIn s) { this.s = s; }

    /** An answer; thrown to end a request early. */
    static final class Reply extends RuntimeException {
        final int code;
        final String type;
        final byte[] body;
        String cookie;

        Reply(int code, String type, byte[] body) {
            super(null, null, false, false);
            this.code = code; this.type = type; this.body = body;
        }

        Reply(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
        static Reply json(Object o) { return new Reply(200, JSON, o.toString()); }
        static Reply error(int code, String message) { return new Reply(code, JSON, obj("message", message).toString()); }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (s) {
                r = route(ex, body);
            }
        } catch (Reply thrown) {
            r = thrown;
        } catch (IllegalArgumentException e) {
            r = Reply.error(400, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = Reply.error(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.cookie != null) ex.getResponseHeaders().set("Set-Cookie", r.cookie);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private Reply route(HttpExchange ex, String body) {
        String path = ex.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/").replaceAll("(.)/$", "$1");
        String route = ex.getRequestMethod() + " " + path;
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (route) {
            case "POST /app/installs":
                s.installs.add(StandIn.parse(body).optString("cmid"));
                return new Reply(200, TEXT, "OK");
            case "GET /app/settings": return Reply.json(obj("urls", s.data.optJSONObject("urls")));
            case "POST /auth/temp-pass": return tempPass(StandIn.parse(body));
            case "POST /auth": return auth(StandIn.parse(body));
            case "GET /auth/logout": return logout(ex);
            case "GET /uc/account/public": return experts();
            case "GET /crm/customer": return Reply.json(own(ex, q.getOrDefault("userId", "")).customer.toJson());
            case "GET /rk/callpackage": return plans(session(ex));
            case "GET /rk/call-service": return callHistory(session(ex).customer, q);
            case "POST /rk/rate": return rate(session(ex).customer, StandIn.parse(body));
            case "GET /rk/gateway/smp":
                return new Reply(200, HTML, s.data.optString("gatewayPage"));
            default:
        }
        String[] p = path.split("/");
        if (p.length == 4 && p[1].equals("user")) {
            if (route.startsWith("GET /user/jpegPhoto/")) {
                if (s.expert(p[3]) == null) throw Reply.error(404, "no such expert");
                return new Reply(200, "image/png", PHOTO);
            }
            if (route.startsWith("POST ") && p[3].equals("devices")) return devices(own(ex, p[2]), StandIn.parse(body));
            if (route.startsWith("GET ") && p[3].equals("messages") && own(ex, p[2]) != null)
                return Reply.json(s.data.optJSONArray("messages"));
        }
        JSONObject pages = s.data.optJSONObject("pages");
        if (route.startsWith("GET /pages/") && p.length == 3 && pages.has(p[2]))
            return new Reply(200, HTML, pages.optString(p[2]));
        throw Reply.error(404, "no route for " + route);
    }

    // ---- sign-in -----------------------------------------------------------------------------

    private Reply tempPass(JSONObject body) {
        String mobile = StandIn.digits(body.optString("mobile"));
        if (mobile.length() < 8) throw Reply.error(400, "mobile missing");
        StandIn.User u = s.userByNumber(mobile);
        if (u == null) u = s.newUser(mobile);
        long now = s.now();
        if (u.code != null && now - u.codeAt < StandIn.CODE_WINDOW_MS)
            throw Reply.error(500, "a code was sent less than five minutes ago");
        u.code = String.format("%06d", StandIn.RANDOM.nextInt(1_000_000));
        u.codeAt = now;
        System.out.println("[standin] SMS to +" + u.mobile + ": Talk24 code: " + u.code);
        return new Reply(200, TEXT, "OK");
    }

    private Reply auth(JSONObject body) {
        String username = body.optString("username");
        StandIn.User u = s.userByNumber(username);
        if (u == null || u.code == null || !u.code.equals(body.optString("password")))
            return Reply.json(obj("isAuthenticated", false));
        if (s.now() - u.codeAt >= StandIn.CODE_WINDOW_MS) throw Reply.error(403, "the code has expired");
        u.number = StandIn.digits(username);
        String sid = StandIn.hex(16);
        s.sessions.put(sid, u);
        Reply r = Reply.json(obj("isAuthenticated", true,
                "user", obj("_id", u.id, "id", u.number, "username", u.number, "mobile", u.mobile)));
        r.cookie = "sid=" + sid + "; Path=/; HttpOnly";
        return r;
    }

    private Reply logout(HttpExchange ex) {
        String sid = sid(ex);
        if (sid != null) s.sessions.remove(sid);
        Reply r = new Reply(200, TEXT, "OK");
        r.cookie = "sid=; Path=/; Max-Age=0";
        return r;
    }

    /** The session named by "sid=…" in the Cookie or Authorization header, or null. */
    private String sid(HttpExchange ex) {
        for (String h : new String[] {"Cookie", "Authorization"})
            for (String v : ex.getRequestHeaders().getOrDefault(h, List.of()))
                for (String part : v.split(";")) {
                    String t = part.trim();
                    if (t.startsWith("sid=") && s.sessions.containsKey(t.substring(4))) return t.substring(4);
                }
        return null;
    }

    private StandIn.User session(HttpExchange ex) {
        String sid = sid(ex);
        if (sid == null) throw Reply.error(401, "sign in first");
        return s.sessions.get(sid);
    }

    /** The signed-in user, who must be the one the request names. */
    private StandIn.User own(HttpExchange ex, String userId) {
        StandIn.User u = session(ex);
        if (!u.id.equals(userId)) throw Reply.error(403, "not your account");
        return u;
    }

    // ---- the signed-in user's things ---------------------------------------------------------

    /** Stores the device (one per user and cmid); answers the user's SIP token and the settings. */
    private Reply devices(StandIn.User u, JSONObject body) {
        JSONObject d = null;
        for (JSONObject x : s.devices)
            if (x.optString("user").equals(u.id) && x.optString("cmid").equals(body.optString("cmid"))) d = x;
        if (d == null) s.devices.add(d = obj("__v", 0, "_id", s.newId(), "user", u.id, "installDate", StandIn.date(s.now())));
        for (String k : new String[] {"os", "deviceStatus", "osVersion", "cmid", "installOrgin", "buildDate"})
            StandIn.put(d, k, body.optString(k));
        StandIn.put(d, "lastSeen", StandIn.date(s.now()));
        JSONObject settings = obj("stun", s.data.optString("stun"), "baseUrl", s.baseUrl(), "sipuri", s.sipDomain(),
                "updateUrl", s.data.optString("updateUrl"), "forceUpdateUrl", s.data.optString("forceUpdateUrl"),
                "updateIntervalSeconds", 3600);
        JSONObject reply = StandIn.parse(d.toString());
        return Reply.json(StandIn.put(StandIn.put(reply, "siptoken", u.sipToken), "settings", settings));
    }

    private Reply plans(StandIn.User u) {
        JSONArray plans = s.data.optJSONArray("plans"), out = new JSONArray();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject p = StandIn.parse(plans.optJSONObject(i).toString());
            out.put(StandIn.put(p, "purchaseUrl", String.format("%s/rk/gateway/smp?mobile=%s&pid=%s&type=callPackage",
                    s.baseUrl(), u.mobile, p.optString("_id"))));
        }
        return Reply.json(out);
    }

    private Reply callHistory(StandIn.Customer c, Map<String, String> q) {
        String asked = q.getOrDefault("customerId", "");
        if (!asked.isEmpty() && !asked.equals(c.id)) throw Reply.error(403, "not your calls");
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        JSONArray out = new JSONArray();
        for (int i = s.calls.size() - 1; i >= 0 && out.length() < limit; i--)
            if (s.calls.get(i).customer == c) out.put(s.calls.get(i).toJson());
        return Reply.json(out);
    }

    /** Rates the customer's last answered call and moves its expert's average. */
    private Reply rate(StandIn.Customer c, JSONObject body) {
        int rate = body.optInt("rate", 0);
        if (rate < 1 || rate > 5) throw Reply.error(400, "rate must be 1..5");
        StandIn.CallRecord last = null;
        for (StandIn.CallRecord r : s.calls) if (r.customer == c) last = r;
        if (last == null) throw Reply.error(404, "no answered call to rate");
        if (last.rate != null) last.expert.rateSum -= last.rate;
        else last.expert.rateCount++;
        last.expert.rateSum += rate;
        last.rate = rate;
        last.rateText = body.optString("rateText");
        return Reply.json(obj("text", s.data.optString("rateThanks")));
    }

    private Reply experts() {
        JSONArray out = new JSONArray();
        for (StandIn.Expert e : s.experts)
            out.put(obj("_id", e.id, "rateAvg", Math.round(e.rateAvg()), "user", e.userJson()));
        return Reply.json(out);
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A 16x16 PNG of one colour: signature, then IHDR (8-bit RGB), IDAT (rows of filter 0 + pixels), IEND. */
    static byte[] png(int r, int g, int b) {
        byte[] rows = new byte[16 * 49];
        for (int i = 0; i < rows.length; i++) rows[i] = (byte) (i % 49 == 0 ? 0 : new int[] {r, g, b}[(i % 49 - 1) % 3]);
        ByteArrayOutputStream idat = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (OutputStream z = new DeflaterOutputStream(idat); DataOutputStream o = new DataOutputStream(out)) {
            z.write(rows);
            z.close();
            o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            for (Object[] c : new Object[][] {{"IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0}},
                    {"IDAT", idat.toByteArray()}, {"IEND", new byte[0]}}) {
                byte[] type = ((String) c[0]).getBytes(StandardCharsets.US_ASCII), data = (byte[]) c[1];
                CRC32 crc = new CRC32();
                crc.update(type);
                crc.update(data);
                o.writeInt(data.length);
                o.write(type);
                o.write(data);
                o.writeInt((int) crc.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
