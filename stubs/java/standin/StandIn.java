/*
 * Stand-in for the two servers the app talks to and that cannot be had here: its HTTP API (sign-in
 * by one-time code, devices, customers with credit, call packages and gifts, experts, call plans and
 * a billing gateway that never takes money, call history, ratings, messages, settings) and its SIP
 * server (a registrar with digest auth, and the expert lines 7130 and 7131). Both listen on
 * 127.0.0.1 only and keep real state in memory; the fixed data (experts, plans, messages, starting
 * credit, prices, texts) comes from standin/data.json on the class path.
 *
 * Tests start it in-process with StandIn.start() and point the app at baseUrl(); main() runs it on
 * its own. This class holds the state and the API for tests; Http serves the HTTP side, Sip the SIP
 * side. All state is guarded by this object's monitor. Its clock is real time (not Robolectric's)
 * plus what advanceClock added.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import org.json.*;

public final class StandIn {
    static final long CODE_WINDOW_MS = 5 * 60_000L;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    static final SecureRandom RANDOM = new SecureRandom();
    private static StandIn current;

    private final HttpServer http;
    private final Sip sip;
    private final String rawData;
    private long clockOffset, seq;
    JSONObject data;
    final Map<String, User> users = new LinkedHashMap<>();      // by _id
    final Map<String, User> sessions = new LinkedHashMap<>();   // by cookie value
    final List<Expert> experts = new ArrayList<>();
    final List<CallRecord> calls = new ArrayList<>();           // oldest first
    final List<JSONObject> devices = new ArrayList<>();         // as posted, plus _id, user, dates
    final List<String> installs = new ArrayList<>();

    private StandIn(int httpPort, int sipPort) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        http.createContext("/", new Http(this));
        http.setExecutor(Executors.newFixedThreadPool(4, r -> daemon(r, "standin-http")));
        try (InputStream in = StandIn.class.getResourceAsStream("/standin/data.json")) {
            if (in == null) throw new IOException("standin/data.json is not on the class path");
            rawData = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        sip = new Sip(this, lo, sipPort);
        reset();
        http.start();
        sip.start();
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---- life cycle -------------------------------------------------------------------------

    /** Starts both servers on free ports, or returns the running instance. */
    public static synchronized StandIn start() { return start(0, 0); }

    /** Starts both servers on the given ports (0 = a free port), or returns the running instance. */
    public static synchronized StandIn start(int httpPort, int sipPort) {
        if (current == null) {
            try {
                current = new StandIn(httpPort, sipPort);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in did not start: " + e, e);
            }
        }
        return current;
    }

    /** The running instance, or null. */
    public static synchronized StandIn get() { return current; }

    /** Stops both servers; a later start() makes a fresh instance. */
    public static synchronized void stop() {
        if (current == null) return;
        current.http.stop(0);
        current.sip.close();
        current = null;
    }

    /** Forgets all users, sessions, devices, calls, ratings and SIP state; reloads the data file. */
    public synchronized void reset() {
        data = parse(rawData.replace("{base}", baseUrl()));
        users.clear(); sessions.clear(); experts.clear(); calls.clear(); devices.clear();
        installs.clear(); clockOffset = 0;
        sip.reset();
        JSONArray list = data.optJSONArray("experts");
        for (int i = 0; i < list.length(); i++) experts.add(new Expert(list.optJSONObject(i)));
    }

    public static void main(String[] args) {
        StandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8024, args.length > 1 ? Integer.parseInt(args[1]) : 5070);
        System.out.println("Stand-in HTTP API: " + s.baseUrl() + "   SIP server (UDP): " + s.sipDomain());
        System.out.println("Point the app at it: in the SharedPreferences file \"endpoints\" set the key \"base-api\" to \""
                + s.baseUrl() + "\" (no trailing slash: Endpoints appends \"/path\"). The SIP domain reaches the app"
                + " as settings.sipuri in the devices reply. Sign-in codes are printed here.");
        System.out.println("Usage: java standin.StandIn [httpPort [sipPort]]   (defaults 8024 5070; Ctrl-C stops)");
    }

    // ---- addresses and clock -----------------------------------------------------------------

    /** "http://127.0.0.1:PORT", without a trailing slash: Endpoints appends "/path" to it. */
    public String baseUrl() { return "http://127.0.0.1:" + httpPort(); }
    public int httpPort() { return http.getAddress().getPort(); }
    public int sipPort() { return sip.port(); }
    /** The SIP domain and registrar address, "127.0.0.1:SIPPORT" (also the digest realm). */
    public String sipDomain() { return "127.0.0.1:" + sip.port(); }
    public Sip sip() { return sip; }

    /** The stand-in's clock in epoch millis. */
    public synchronized long now() { return Instant.now().toEpochMilli() + clockOffset; }

    /** Moves the stand-in's clock on: talk time, credit run-out, expiry and the code window follow it. */
    public synchronized void advanceClock(long millis) { clockOffset += millis; }

    static String date(long millis) { return DATE.format(Instant.ofEpochMilli(millis)); }

    synchronized String newId() { return String.format("%08x%016x", Instant.now().getEpochSecond(), ++seq); }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---- accessors for tests -----------------------------------------------------------------

    /** The last sign-in code issued for a number in any form ("0912…", "912…", "0098912…"), or null. */
    public synchronized String lastCode(String number) {
        User u = userByNumber(number);
        return u == null ? null : u.code;
    }

    /** Lets the next temp-pass request for this number through without the five-minute wait (the code it has expires). */
    public synchronized void allowNewCode(String number) {
        User u = userByNumber(number);
        if (u != null) u.codeAt = Long.MIN_VALUE / 2;
    }

    /** The user for a number in any form, or null. */
    public synchronized User user(String number) { return userByNumber(number); }
    public synchronized List<User> users() { return new ArrayList<>(users.values()); }
    public synchronized List<Expert> experts() { return new ArrayList<>(experts); }
    /** Recorded (answered) calls, oldest first. */
    public synchronized List<CallRecord> calls() { return new ArrayList<>(calls); }
    /** The devices posted, as JSON: _id, user, os, deviceStatus, osVersion, cmid, installOrgin, buildDate, … */
    public synchronized List<JSONObject> devices() { return new ArrayList<>(devices); }
    /** The cmid values posted to /app/installs. */
    public synchronized List<String> installs() { return new ArrayList<>(installs); }
    /** The query strings of the gateway pages served (none of them took any money). */

    /** Records an answered call of the customer with the expert, ended now after talkSeconds (not billed). */
    public synchronized CallRecord recordCall(Customer c, Expert e, long talkSeconds) {
        long answer = now() - talkSeconds * 1000;
        CallRecord r = new CallRecord(newId(), c, e, e.line, answer, answer);
        r.endTime = now();
        calls.add(r);
        return r;
    }

    /** Replaces the messages every user gets (reset() restores the data file's). */
    public synchronized void setMessages(JSONArray messages) { put(data, "messages", messages); }

    public synchronized Expert expert(String id) {
        for (Expert e : experts) if (e.id.equals(id)) return e;
        return null;
    }

    /** Sets the update URLs the devices reply hands out ("" = none, the default). */
    public synchronized void setUpdateUrls(String updateUrl, String forceUpdateUrl) {
        put(data, "updateUrl", updateUrl);
        put(data, "forceUpdateUrl", forceUpdateUrl);
    }

    // ---- users -------------------------------------------------------------------------------

    /** Digits only, without "00" or other leading zeros: "0098912…" → "98912…", "0912…" → "912…". */
    static String digits(String number) {
        return number == null ? "" : number.replaceAll("\\D", "").replaceFirst("^0+", "");
    }

    /** Finds a user by its full number, or by its national number (the full one less 1–3 digits). */
    User userByNumber(String number) {
        String d = digits(number);
        if (d.length() < 4) return null;
        for (User u : users.values()) {
            int extra = u.mobile.length() - d.length();
            if (u.mobile.equals(d) || (extra >= 1 && extra <= 3 && u.mobile.endsWith(d))) return u;
        }
        return null;
    }

    /** The user a SIP name (the number without its leading 0, as the app registers) belongs to. */
    User userBySipName(String name) {
        for (User u : users.values()) if (name != null && name.equals(u.number)) return u;
        return userByNumber(name);
    }

    User newUser(String mobile) {
        User u = new User(newId(), mobile, hex(16));
        Customer c = u.customer = new Customer(newId(), u);
        JSONObject start = data.optJSONObject("newCustomer");
        c.charge = start.optInt("charge");
        JSONArray packs = start.optJSONArray("callPackages"), gifts = start.optJSONArray("gifts");
        for (int i = 0; i < packs.length(); i++) {
            JSONObject p = packs.optJSONObject(i);
            c.addPackage(p.optString("description"), p.optInt("talkDuration"), p.optInt("endAfter"));
        }
        for (int i = 0; i < gifts.length(); i++)
            c.addGift(gifts.optJSONObject(i).optString("title"), gifts.optJSONObject(i).optInt("talkDuration"));
        if (c.charge > 0) c.addPayment(c.charge, "gift");
        users.put(u.id, u);
        return u;
    }

    // ---- billing and calls (used by Sip) -----------------------------------------------------

    int pricePerMinute() { return data.optInt("pricePerMinute", 1); }

    /** How many seconds of talk the customer can pay for now: gifts, live packages, then credit. */
    synchronized long payableSeconds(Customer c) {
        long s = 0;
        for (Allowance a : c.allowances()) if (a.live(now())) s += a.seconds;
        return s + (long) c.charge * 60 / pricePerMinute();
    }

    /** Takes talk time from gifts, then packages, then credit (pro rata per second, rounded up). */
    synchronized void bill(Customer c, long seconds) {
        for (Allowance a : c.allowances()) {
            if (!a.live(now())) continue;
            long take = Math.min(a.seconds, seconds);
            a.seconds -= take;
            seconds -= take;
        }
        c.gifts.removeIf(g -> g.seconds <= 0);
        c.charge = (int) Math.max(0, c.charge - (seconds * pricePerMinute() + 59) / 60);
    }

    /** The expert who takes a call on a line: the first of the line's experts not in a call. */
    synchronized Expert expertForLine(String line) {
        Expert first = null;
        for (Expert e : experts) {
            if (!e.line.equals(line)) continue;
            if (first == null) first = e;
            boolean busy = false;
            for (CallRecord c : calls) busy |= c.expert == e && c.endTime == 0;
            if (!busy) return e;
        }
        return first;
    }

    synchronized CallRecord answered(Customer c, Expert e, String line, long started) {
        CallRecord r = new CallRecord(newId(), c, e, line, started, now());
        calls.add(r);
        return r;
    }

    synchronized void ended(CallRecord r) {
        if (r.endTime != 0) return;
        r.endTime = now();
        bill(r.customer, r.talkSeconds());
        System.out.println("[standin] call " + r.line + " by " + r.customer.user.number + " with " + r.expert.name
                + ": " + r.talkSeconds() + " s; credit now " + r.customer.charge);
    }

    // ---- the model ---------------------------------------------------------------------------

    public static final class User {
        public final String id, mobile, sipToken;
        /** The national number, as the app signs in and registers with; set at the first /auth. */
        public String number;
        public Customer customer;
        String code;
        long codeAt;

        User(String id, String mobile, String sipToken) { this.id = id; this.mobile = mobile; this.sipToken = sipToken; }
    }

    public final class Customer {
        public final String id;
        public final User user;
        /** Credit in toman. */
        public int charge;
        public final List<Allowance> packages = new ArrayList<>(), gifts = new ArrayList<>();
        /** Oldest first. */
        public final List<Payment> payments = new ArrayList<>();

        Customer(String id, User user) { this.id = id; this.user = user; }

        public Allowance addPackage(String description, int minutes, int days) {
            return add(packages, new Allowance(newId(), description, minutes, now() + days * 86_400_000L));
        }

        public Allowance addGift(String title, int minutes) { return add(gifts, new Allowance(newId(), title, minutes, 0)); }
        public Payment addPayment(int amount, String type) { return add(payments, new Payment(amount, now(), type)); }

        private <T> T add(List<T> list, T item) {
            synchronized (StandIn.this) { list.add(item); }
            return item;
        }

        List<Allowance> allowances() {
            List<Allowance> all = new ArrayList<>(gifts);
            all.addAll(packages);     // gifts are spent first
            return all;
        }

        JSONObject toJson() {
            JSONArray packs = new JSONArray(), gs = new JSONArray(), pays = new JSONArray();
            for (Allowance a : packages)
                packs.put(obj("_id", a.id, "expired", !a.live(now()), "expireDate", date(a.expires), "remainingSeconds",
                        a.seconds, "callPackage", obj("description", a.description, "talkDuration", a.minutes)));
            for (Allowance g : gifts)
                gs.put(obj("_id", g.id, "title", g.description, "talkDuration", g.minutes, "remainingSeconds", g.seconds));
            for (int i = payments.size() - 1; i >= 0; i--)
                pays.put(obj("amount", payments.get(i).amount, "date", date(payments.get(i).date), "type", payments.get(i).type));
            return obj("_id", id, "user", user.id, "mobile", user.mobile, "charge", charge, "callPackages", packs,
                    "gifts", gs, "payments", pays);
        }
    }

    /** Talk minutes: a call package (with expiry) or a gift (expires 0: never). */
    public static final class Allowance {
        public final String id, description;
        public final int minutes;
        public final long expires;
        public long seconds;

        Allowance(String id, String description, int minutes, long expires) {
            this.id = id; this.description = description; this.minutes = minutes; this.expires = expires;
            this.seconds = minutes * 60L;
        }

        public boolean live(long now) { return seconds > 0 && (expires == 0 || now < expires); }
    }

    /** A payment: amount in toman, date in epoch millis, type one of refund, smp, gift, pincode, ussd. */
    public record Payment(int amount, long date, String type) {}

    public static final class Expert {
        public final String id, name, description, hours, extension, line;
        public double rateSum;
        public int rateCount;

        Expert(JSONObject o) {
            id = o.optString("_id");
            name = o.optString("middleName");
            description = o.optString("displayNamePrintable");
            hours = o.optString("physicalDeliveryOfficeName");
            extension = o.optString("telephoneNumber");
            line = o.optString("line");
            rateCount = o.optInt("rateCount");
            rateSum = o.optDouble("rateAvg") * rateCount;
        }

        /** On the app's scale: 1 best (five stars) … 5 worst; /uc/account/public rounds it. */
        public double rateAvg() { return rateCount == 0 ? 0 : rateSum / rateCount; }

        JSONObject userJson() {
            return obj("_id", id, "middleName", name, "ad", obj("_json", obj("displayNamePrintable", description,
                    "middleName", name, "physicalDeliveryOfficeName", hours, "telephoneNumber", extension)));
        }
    }

    public final class CallRecord {
        public final String id, line, disposition = "ANSWER";
        public final Customer customer;
        public final Expert expert;
        public final long startTime, answerTime;
        /** 0 while the call is up. */
        public long endTime;
        /** The customer's rating (1 best … 5 worst) and comment, or null. */
        public Integer rate;
        public String rateText;

        CallRecord(String id, Customer customer, Expert expert, String line, long start, long answer) {
            this.id = id; this.customer = customer; this.expert = expert; this.line = line;
            this.startTime = start; this.answerTime = answer;
        }

        /** Whole seconds from answer to BYE (to now while the call is up). */
        public long talkSeconds() { return ((endTime != 0 ? endTime : now()) - answerTime) / 1000; }

        JSONObject toJson() {
            long talk = talkSeconds() * 1000; // the app reads talk time in milliseconds
            JSONObject conv = obj("disposition", disposition, "talkDuration", talk, "createTime", date(startTime),
                    "answerTime", date(answerTime), "dst", line);
            JSONObject call = obj("_id", id, "talkDuration", talk, "createTime", date(startTime),
                    "conversations", new JSONArray().put(conv));
            JSONObject o = obj("_id", id, "customer", customer.id, "call", call,
                    "services", new JSONArray().put(obj("account", obj("user", expert.userJson()))));
            return rate == null ? o : put(put(o, "customerRate", (int) rate), "customerRateText", rateText);
        }
    }

    // ---- JSON without checked exceptions (Android's org.json declares them) ------------------

    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject parse(String text) {
        try {
            return text.isBlank() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON: " + e.getMessage(), e);
        }
    }
}
