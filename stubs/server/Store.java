package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * What the stand-in server holds, in memory, for as long as it runs: users and their devices,
 * channels, internet messages and their parts, stored files, polls with answers, moderation,
 * winners and poll chats, the credit ledger, tags and details, the uploaded message logs, Mei
 * messages, notices, second numbers and the app versions seen. Every handler runs under the
 * store's lock (BackendServer), so nothing here synchronises itself.
 */
final class Store {

    static final String FOLLOW_PREFIX = "+859";

    final SecureRandom random = new SecureRandom();
    /** One salt for every user, so a number hashes the same on every phone (contact_number). */
    final String salt = hex(bytes(16));

    final Map<Integer, User> users = new TreeMap<>();
    final Map<Long, Channel> channels = new TreeMap<>();
    final Map<Long, Msg> messages = new TreeMap<>();
    final Map<String, Media> media = new HashMap<>();
    /** The places the Places web service knows (its nearby search answers from them). */
    final List<Place> places = new ArrayList<>();
    final Map<Long, Poll> polls = new TreeMap<>();
    final Map<Long, Discussion> discussions = new TreeMap<>();
    final List<Credit> ledger = new ArrayList<>();
    final Map<Long, MeiMsg> meiMessages = new TreeMap<>();
    final List<Notice> notices = new ArrayList<>();
    final Map<String, Long> versions = new TreeMap<>();
    /** The versions published as forced: an older app must update. */
    final Set<String> forcedVersions = new TreeSet<>();
    final Set<String> moderators = new LinkedHashSet<>();
    final List<String[]> feedback = new ArrayList<>();
    final List<JSONObject> twilioSms = new ArrayList<>();
    /** Pushes waiting for delivery, by the push token they were addressed to. */
    final Map<String, List<Map<String, String>>> pushes = new LinkedHashMap<>();

    private long nextId = 1000;
    private int nextUserId = 100;

    long id() {
        return ++nextId;
    }

    static final class User {
        int id;
        long contactId;
        String number, country = "", currentCountry = "", token = "", apiKey, utc = "", publicKey = "",
                encryptedHash, hashedId = "", platform = "Android", appVersion = "", firebaseProject = "";
        long created, updated;
        boolean premium, loggedIn = true, online = true, dmEnabled = true;
        /** Numbers this user's contact syncs sent (push 60 goes to them when one registers). */
        final Set<String> syncedNumbers = new LinkedHashSet<>();
        /** Feature flags and choices sent by the analysis calls (chat_enabled, opted_into_polling, ...). */
        final Map<String, String> flags = new HashMap<>();
        /** Own tags (age, gender, relation_status, relation_status_subtype) and custom tags. */
        final Map<String, String> info = new HashMap<>();
        final Set<String> customTags = new LinkedHashSet<>();
        /** Tags and custom tags the user gave contacts, by the contact's hash. */
        final Map<String, Map<String, String>> contactInfo = new HashMap<>();
        final Map<String, Set<String>> contactTags = new HashMap<>();
        /** Timestamped details (user_details / contact_details): label, notes, ts, contact or "". */
        final List<String[]> details = new ArrayList<>();
        /** Uploaded message log rows and relayed message counts. */
        final List<Rec> records = new ArrayList<>();
        final Set<String> recordKeys = new java.util.HashSet<>();
        final Set<Long> activeDays = new TreeSet<>();
        final Set<String> orders = new java.util.HashSet<>();
        final List<String> secondNumbers = new ArrayList<>();
        /** Personality the user edited, by "" (own) or the contact's hash. */
        final Map<String, JSONObject> personality = new HashMap<>();
        boolean subscriber, autoRenew;
        long subscriptionEnd;
        int renewals;
        String subscriptionStatus = "inactive_never";
        long lastFreePollDay = -1;
    }

    static final class Channel {
        long id;
        String name = "";
        int createdBy;
        final List<Integer> members = new ArrayList<>();
        long created, updated;
        long imageId = -1;
        String imagePath = "";
        boolean group;
        /** Members that have been sent the channel (C2 isFirstConversation). */
        final Set<Integer> told = new java.util.HashSet<>();
    }

    static final class Msg {
        long id, channelId, created, updated;
        int senderId, type;
        String content = "", senderNumber = "";
        final List<Integer> targets = new ArrayList<>();
        String targetNumbers = "";
        JSONArray parts = new JSONArray();
        long fileId = -1;
        String filePath = "";
        boolean isImage;
        /** Per recipient: 0 sent, 1 received, 2 delivered, 3 failed, 4 removed. */
        final Map<Integer, Integer> status = new HashMap<>();
        int flag;
    }

    static final class Place {
        String name, vicinity;
        double lat, lng;
    }

    static final class Media {
        long id;
        String path, name, type;
        byte[] data;
    }

    static final class Poll {
        long id, created, approved, opened, closed, rejected;
        int creatorId;
        String title = "", campaignType = "poll", bidType = "general", status = "pending_approval", rejectionReason = "";
        boolean sms, quiz, test, subscriberFree, winnerRewarded;
        int minimum, timelengthHours;
        double creditsPerResponse, winnerPool, paid;
        JSONArray questions = new JSONArray();
        final Map<String, String> target = new HashMap<>();
        final List<Answer> answers = new ArrayList<>();
        final Set<Integer> respondents = new LinkedHashSet<>();
        final Set<Integer> followers = new LinkedHashSet<>();
    }

    static final class Answer {
        long id, pollId, questionId, choiceId = -1, ts;
        int userId;
        String text = "", status = "answered";
        boolean winner;
    }

    static final class Discussion {
        long id, pollId, created, approved, rejected, ended;
        int creatorId, recipientId;
        String nickname = "", status = "pending_recipient_approval";
        boolean awaitingAnswer;
    }

    static final class Credit {
        int userId;
        double amount;
        String reason;
        long ts;
    }

    static final class Rec {
        long ts;
        String contact, name = "", body, source = "sms", localId = "", flag = "";
        boolean sent;
    }

    static final class MeiMsg {
        long id, displayTs, created, responded;
        int userId, typeId;
        String contact = "", contactName = "", text, options, subtype = "", status = "display_now";
        String response = "";
        int responseNumber = -1;
    }

    static final class Notice {
        int userId;
        String header, text;
        long pollId = -1, ts;
    }

    // ---- Users ----

    User userById(int id) {
        return users.get(id);
    }

    User userByNumber(String number) {
        if (number == null) return null;
        if (number.startsWith(FOLLOW_PREFIX)) {
            try {
                return users.get(Integer.parseInt(number.substring(FOLLOW_PREFIX.length())));
            } catch (NumberFormatException ignored) {
            }
        }
        String digits = digits(number);
        if (digits.isEmpty()) return null;
        for (User u : users.values()) if (digits(u.number).equals(digits)) return u;
        // A national or differently prefixed form: the last nine digits decide, as phones compare.
        if (digits.length() >= 7) {
            for (User u : users.values()) {
                String d = digits(u.number);
                int n = Math.min(9, Math.min(d.length(), digits.length()));
                if (d.endsWith(digits.substring(digits.length() - n)) && digits.endsWith(d.substring(d.length() - n))) return u;
            }
        }
        return null;
    }

    User userByEncrypted(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) return null;
        for (User u : users.values()) if (encrypted.equals(u.encryptedHash)) return u;
        return null;
    }

    User userByHash(String hash) {
        if (hash == null || hash.isEmpty()) return null;
        for (User u : users.values()) if (hash.equals(u.hashedId)) return u;
        return null;
    }

    User newUser(String number) {
        User u = new User();
        u.id = ++nextUserId;
        u.number = number;
        u.contactId = id();
        u.apiKey = hex(bytes(16));
        u.encryptedHash = hex(sha256(salt + ":" + number + ":" + u.apiKey)).substring(0, 40);
        u.created = u.updated = now();
        users.put(u.id, u);
        return u;
    }

    void deleteUser(User u) {
        users.remove(u.id);
        polls.values().forEach(p -> p.respondents.remove(u.id));
        discussions.values().removeIf(d -> d.creatorId == u.id || d.recipientId == u.id);
        meiMessages.values().removeIf(m -> m.userId == u.id);
        ledger.removeIf(c -> c.userId == u.id);
        notices.removeIf(n -> n.userId == u.id);
        if (!u.token.isEmpty()) pushes.remove(u.token);
        for (Channel c : channels.values()) c.members.remove((Integer) u.id);
    }

    /** The follow number others see for this user in poll chats. */
    static String followNumber(User u) {
        return FOLLOW_PREFIX + u.id;
    }

    // ---- Credits ----

    double balance(User u) {
        double sum = 0;
        for (Credit c : ledger) if (c.userId == u.id) sum += c.amount;
        return Math.round(sum * 100) / 100.0;
    }

    void credit(User u, double amount, String reason) {
        Credit c = new Credit();
        c.userId = u.id;
        c.amount = amount;
        c.reason = reason;
        c.ts = now();
        ledger.add(c);
    }

    /** Debits when the balance covers it; false (and nothing booked) otherwise. */
    boolean debit(User u, double amount, String reason) {
        if (amount <= 0) return true;
        if (balance(u) + 1e-9 < amount) return false;
        credit(u, -amount, reason);
        return true;
    }

    /** Days in a row, up to today, on which the user called the server. */
    int consecutiveDays(User u) {
        long day = now() / 86_400_000L;
        int n = 0;
        while (u.activeDays.contains(day - n)) n++;
        return n;
    }

    // ---- Media ----

    Media putMedia(String folder, String name, String type, byte[] data) {
        Media m = new Media();
        m.id = id();
        m.name = safeName(name == null || name.isEmpty() ? "file" : name);
        m.type = type == null || type.isEmpty() ? guessType(m.name) : type;
        m.path = folder + "/" + m.id + "/" + m.name;
        m.data = data;
        media.put(m.path, m);
        return m;
    }

    static String safeName(String name) {
        String n = name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() ? "file" : n;
    }

    static String guessType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".txt") || n.endsWith(".csv")) return "text/plain";
        return "application/octet-stream";
    }

    // ---- Pushes ----

    /** Queues a push data map for the user's registered token (as the push service would). */
    void push(User u, Map<String, String> data) {
        if (u == null || u.token == null || u.token.isEmpty()) return;
        pushes.computeIfAbsent(u.token, k -> new ArrayList<>()).add(data);
    }

    static Map<String, String> map(Object... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), String.valueOf(kv[i + 1]));
        return m;
    }

    void notice(User u, String header, String text, long pollId) {
        Notice n = new Notice();
        n.userId = u.id;
        n.header = header;
        n.text = text;
        n.pollId = pollId;
        n.ts = now();
        notices.add(n);
        if (pollId >= 0) push(u, map("type", 219, "header", header, "text", text, "poll_id", pollId));
        else push(u, map("type", 209, "header", header, "text", text));
    }

    // ---- Helpers ----

    static long now() {
        return System.currentTimeMillis();
    }

    static String date(long ms) {
        if (ms <= 0) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ms);
    }

    static String rfc822(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(ms);
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Version names compared part by part as numbers ("1.10" after "1.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }
}
