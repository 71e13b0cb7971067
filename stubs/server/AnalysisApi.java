package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import server.Analysis.Stats;
import server.BackendServer.Part;
import server.BackendServer.Req;
import server.BackendServer.Resp;
import server.Store.MeiMsg;
import server.Store.Rec;
import server.Store.User;

/**
 * The analysis API (api/sms_log/...) but polls: account flags, credits and purchases, tags and
 * details, the message-log upload and what is computed from it (history, moods, Mei messages,
 * ask-a-question, personality, draft checks). The caller is found by the server-issued
 * encrypted_user_id and must send its own hashed id; anything else gets {"error": ...}.
 */
final class AnalysisApi {

    private static final String NO_CONTACT = "Contact not found";
    private static final String[] DEVICE_FIELDS = {"latitude", "longitude", "city", "state", "country", "postal_code",
            "app_version", "locale", "network_type", "network_operator"};

    /** Calls whose reply the app reads as plain text ("success" or anything else). */
    private static final Set<String> TEXT_REPLIES = Set.of("set_user_information", "set_contact_information", "user_details",
            "contact_details", "delete_custom_tag", "set_user_firebase_token");

    private final BackendServer server;
    private final Store store;

    AnalysisApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    User who(Req r) throws Exception {
        User u = store.userByEncrypted(r.s("encrypted_user_id"));
        if (u == null) return null;
        String hashed = r.has("user_id") ? r.s("user_id") : r.s("user_number");
        if (!hashed.isEmpty() && !u.hashedId.isEmpty() && !hashed.equals(u.hashedId)) return null;
        server.quick.seen(u, hashed);
        for (String k : DEVICE_FIELDS) if (r.has(k)) u.flags.put(k, r.s(k));
        return u;
    }

    Resp handle(String name, Req r) throws Exception {
        User u = who(r);
        if (u == null) return TEXT_REPLIES.contains(name) ? Resp.text("unknown user") : Resp.error("Unknown user");
        switch (name) {
            case "set_user_firebase_token":
                if (r.has("firebase_token")) u.token = r.s("firebase_token");
                return Resp.text("success");
            case "update_user_state":
                for (String k : new String[]{"chat_enabled", "opted_into_polling", "ai_enabled", "opted_into_auto_accredit"}) {
                    if (r.has(k)) u.flags.put(k, r.s(k));
                }
                return done("State saved");
            case "opt_into_polling": case "opt_into_polling_location":
                u.flags.put(name.equals("opt_into_polling") ? "opted_into_polling" : "opted_into_polling_location", String.valueOf(r.b("opt_in")));
                return done(r.b("opt_in") ? "Opted in" : "Opted out");
            case "upload_background_data":
                u.flags.put("background", r.s("background"));
                return done("Saved");
            case "send_feedback":
                store.feedback.add(new String[]{String.valueOf(u.id), r.s("feedback"), String.valueOf(Store.now())});
                return done("Thank you for your feedback");
            case "delete_account":
                u.records.clear();
                u.recordKeys.clear();
                u.details.clear();
                u.info.clear();
                u.customTags.clear();
                u.contactInfo.clear();
                u.contactTags.clear();
                u.personality.clear();
                store.meiMessages.values().removeIf(m -> m.userId == u.id);
                return done("Analysis data deleted");
            case "get_user_mei_credits": return credits(u);
            case "adjust_credits": return adjust(u, r.d("amount", 0));
            case "redeem_code": return Resp.error("This code is not valid"); // the server holds no codes: every code is refused
            case "purchase_mei_credits": return purchase(u, r, false);
            case "purchase_mei_subscription": return purchase(u, r, true);
            case "get_cellphone_operators_given_number": return operators(u, r);
            case "exchange_credits_for_airtime": return airtime(u, r);
            case "charge_for_mei_alert": return chargeAlerts(u);
            case "get_all_tag_choices": return Resp.json(tagChoices());
            case "get_user_information": return info(u, null);
            case "get_contact_information": return info(u, r.s("contact_number"));
            case "set_user_information": return setInfo(u, r, null);
            case "set_contact_information": return setInfo(u, r, r.s("contact_number"));
            case "user_details": case "contact_details":
                u.details.add(new String[]{r.s("label"), r.s("notes"), String.valueOf(r.l("event_timestamp", 0) > 0
                        ? r.l("event_timestamp", 0) : r.l("timestamp", Store.now())), name.equals("contact_details") ? r.s("contact_number") : ""});
                return Resp.text("success");
            case "delete_custom_tag":
                u.customTags.remove(r.s("custom_tag"));
                for (Set<String> tags : u.contactTags.values()) tags.remove(r.s("custom_tag"));
                return Resp.text("success");
            case "get_custom_tags_for_user": return customTags(u);
            case "upload": return upload(u, r);
            case "get_user_history": return Resp.json(new JSONObject().put("history", Analysis.history(u.records)));
            case "get_contact_history":
                if (!knows(u, r.s("contact_number"))) return Resp.error(NO_CONTACT);
                return Resp.json(new JSONObject().put("history", Analysis.history(Analysis.sorted(u.records, r.s("contact_number")))));
            case "get_user_details": return userDetails(u);
            case "get_ask_mei_questions": return askQuestions(u, r.s("contact_number"));
            case "ask_mei_a_question": return ask(u, r.l("question_id", -1), r.s("contact_number"));
            case "mei_message_stats": return stats(u, r.s("contact_number"), r.b("no_delay"));
            case "get_daily_mood_message": return dailyMood(u);
            case "mei_message_response": return respond(u, r);
            case "get_mei_message_given_id": {
                MeiMsg m = store.meiMessages.get(r.l("mei_message_id", -1));
                return m == null || m.userId != u.id ? Resp.error("No such Mei message") : Resp.json(meiJson(m));
            }
            case "evaluate_draft_message": return evaluate(r.s("message"));
            case "flag_message": return flag(u, r);
            case "get_user_level_outlier_messages": return outliers(u, null);
            case "get_contact_level_outlier_messages": return outliers(u, r.s("contact_number"));
            case "get_user_personality": return personality(u, "", r.b("charge_credits"));
            case "get_contact_personality": return personality(u, r.s("contact_number"), r.b("charge_credits"));
            case "set_user_personality": return setPersonality(u, r, "");
            case "set_contact_personality": return setPersonality(u, r, r.s("contact_number"));
            default: return Resp.notFound();
        }
    }

    private static Resp done(String message) throws Exception {
        return Resp.json(new JSONObject().put("status", "SUCCESS").put("message", message));
    }

    private boolean knows(User u, String contact) throws Exception {
        if (contact.isEmpty()) return false;
        for (Rec r : u.records) if (contact.equals(r.contact)) return true;
        return u.contactInfo.containsKey(contact) || u.contactTags.containsKey(contact);
    }

    private String nameOf(User u, String contact) throws Exception {
        for (int i = u.records.size() - 1; i >= 0; i--) {
            Rec r = u.records.get(i);
            if (contact.equals(r.contact) && !r.name.isEmpty() && !r.name.equals("No Name")) return r.name;
        }
        User other = store.userByHash(contact);
        return other != null ? other.number : "your contact";
    }

    // ---- Credits ----

    private Resp credits(User u) throws Exception {
        JSONObject j = new JSONObject().put("balance", String.valueOf(store.balance(u))).put("consecutive_days", store.consecutiveDays(u));
        return Resp.json(subscription(u, j));
    }

    private JSONObject subscription(User u, JSONObject j) throws Exception {
        boolean active = u.subscriber && u.subscriptionEnd > Store.now();
        return j.put("subscriber", active).put("subscription_auto_renewal", u.autoRenew)
                .put("subscription_end_timestamp", String.valueOf(u.subscriptionEnd)).put("subscription_renewal_count", u.renewals)
                .put("subscription_status", u.subscriber && !active ? "inactive_expired" : u.subscriptionStatus);
    }

    private String short_(double amount) throws Exception {
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
    }

    private Resp adjust(User u, double amount) throws Exception {
        if (amount < 0 && !store.debit(u, -amount, "adjusted")) {
            return Resp.error("Not enough credits: " + short_(-amount) + " needed, " + short_(store.balance(u)) + " available");
        }
        if (amount > 0) store.credit(u, amount, "reward");
        return Resp.json(new JSONObject().put("status", "SUCCESS").put("balance", store.balance(u)));
    }

    private boolean orderSeen(String order) throws Exception {
        for (User x : store.users.values()) if (x.orders.contains(order)) return true;
        return false;
    }

    private Resp purchase(User u, Req r, boolean subscription) throws Exception {
        String sku = r.s("product_name"), order = r.s("order_id");
        if (order.isEmpty()) return Resp.error("No order id");
        if (orderSeen(order)) return Resp.json(new JSONObject().put("status", "CONSUMED"));
        if (subscription) {
            if (!sku.equals("monthly_ai_polling")) return Resp.json(new JSONObject().put("status", "FAILURE").put("error", "Unknown subscription " + sku));
            u.orders.add(order);
            long start = Math.max(Store.now(), u.subscriptionEnd);
            u.subscriber = true;
            u.subscriptionEnd = start + 30 * Analysis.DAY;
            u.renewals++;
            u.autoRenew = true;
            u.subscriptionStatus = u.renewals == 1 ? "active_initial" : "active_renewed";
            store.push(u, Store.map("type", 218, "subscriber", true, "subscription_status", u.subscriptionStatus, "subscription_end_timestamp",
                    u.subscriptionEnd, "subscription_auto_renewal", true, "subscription_renewal_count", u.renewals));
            return Resp.json(new JSONObject().put("status", "SUCCESS"));
        }
        String amount = Store.digits(sku);
        if (!sku.startsWith("mei") || amount.isEmpty()) return Resp.error("Unknown product " + sku);
        u.orders.add(order);
        store.credit(u, Double.parseDouble(amount), "bought " + sku);
        return Resp.json(new JSONObject().put("status", "SUCCESS").put("balance", store.balance(u)));
    }

    private static String[] operatorNames(String country) throws Exception {
        switch (country.toUpperCase(Locale.ROOT)) {
            case "US": return new String[]{"AT&T", "T-Mobile", "Verizon"};
            case "MX": return new String[]{"Telcel", "Movistar", "AT&T Mexico"};
            case "IN": return new String[]{"Jio", "Airtel", "Vi"};
            case "GB": return new String[]{"EE", "O2", "Vodafone"};
            default: return new String[]{"Prepaid airtime"};
        }
    }

    /** Airtime at 100 credits a dollar, in the amounts the balance covers (the smallest always shown). */
    private Resp operators(User u, Req r) throws Exception {
        String[] names = operatorNames(r.s("country_code"));
        double balance = store.balance(u);
        JSONArray list = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            JSONArray credits = new JSONArray();
            for (int c : new int[]{500, 1000, 2500, 5000}) {
                if (c == 500 || c <= balance) credits.put(new JSONObject().put("credits", c).put("dollars", c / 100.0));
            }
            list.put(new JSONObject().put("operator_id", i + 1).put("name", names[i]).put("credit_list", credits).put("recommended", i == 0));
        }
        return Resp.json(new JSONObject().put("operators_list", list));
    }

    private Resp airtime(User u, Req r) throws Exception {
        int credits = r.i("credits", 0), op = r.i("operator_id", 0);
        String[] names = operatorNames(r.s("country_code"));
        if (credits <= 0 || op < 1 || op > names.length) return Resp.json(new JSONObject().put("status", "FAILURE").put("error", "Pick an operator and an amount"));
        if (!store.debit(u, credits, "airtime " + names[op - 1])) {
            return Resp.json(new JSONObject().put("status", "FAILURE").put("error", "Not enough credits for " + credits + " credits of airtime"));
        }
        return Resp.json(new JSONObject().put("status", "SUCCESS").put("message", String.format(Locale.US, "$%.2f of %s airtime is on its way to +%s",
                credits / 100.0, names[op - 1], r.s("phone_number"))));
    }

    // ---- Tags ----

    static JSONObject tag(int order, String value, String text) throws Exception {
        return new JSONObject().put("tag_order", order).put("tag_str_value", value).put("tag_text", text);
    }

    private static JSONArray tags(String... values) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < values.length; i++) {
            String v = values[i];
            a.put(tag(i + 1, v, Character.toUpperCase(v.charAt(0)) + v.substring(1).replace('_', ' ')));
        }
        return a;
    }

    /** The catalogue of tags: genders, (unused), relationship types, and subtypes per type. */
    private static JSONArray tagChoices() throws Exception {
        String[][] subtypes = {{"crush", "crush", "dating", "partner", "married", "ex"}, {"friend", "best_friend", "close_friend", "acquaintance"},
                {"family", "parent", "sibling", "child", "relative"}, {"business", "client", "supplier", "partner"},
                {"professional", "boss", "colleague", "mentor"}};
        JSONArray categories = new JSONArray();
        for (String[] s : subtypes) {
            categories.put(new JSONObject().put("tag_category", s[0]).put("tag_choices", tags(java.util.Arrays.copyOfRange(s, 1, s.length))));
        }
        return new JSONArray().put(new JSONObject().put("tag_choices", tags("male", "female", "trans", "binary")))
                .put(new JSONObject().put("tag_choices", new JSONArray()))
                .put(new JSONObject().put("tag_choices", tags("business", "crush", "family", "friend", "professional")))
                .put(new JSONObject().put("tag_categories", categories));
    }

    private Resp info(User u, String contact) throws Exception {
        Map<String, String> info = contact == null ? u.info : u.contactInfo.get(contact);
        Set<String> custom = contact == null ? u.customTags : u.contactTags.get(contact);
        if (contact != null && info == null && custom == null && !knows(u, contact)) return Resp.error(NO_CONTACT);
        JSONObject j = new JSONObject();
        if (info != null) for (Map.Entry<String, String> e : info.entrySet()) j.put(e.getKey(), e.getValue());
        j.put("custom_tags", BackendServer.array(custom == null ? new ArrayList<>() : custom));
        return Resp.json(contact == null ? subscription(u, j) : j);
    }

    private Resp setInfo(User u, Req r, String contact) throws Exception {
        Map<String, String> info = contact == null ? u.info : u.contactInfo.computeIfAbsent(contact, k -> new LinkedHashMap<>());
        Set<String> custom = contact == null ? u.customTags : u.contactTags.computeIfAbsent(contact, k -> new LinkedHashSet<>());
        for (String k : new String[]{"age", "gender", "relation_status", "relation_status_subtype"}) {
            if (!r.has(k)) continue;
            if (r.s(k).equals("redact")) info.remove(k);
            else info.put(k, r.s(k));
        }
        if (r.has("custom_tags")) for (String t : r.s("custom_tags").split(",")) if (!t.isBlank()) custom.add(t.trim());
        if (r.has("custom_tags_redacted")) custom.remove(r.s("custom_tags_redacted"));
        if (r.has("second_number_enabled")) u.flags.put("second_number_enabled", r.s("second_number_enabled"));
        return Resp.text("success");
    }

    private Resp customTags(User u) throws Exception {
        Map<String, JSONArray> byTag = new LinkedHashMap<>();
        for (String t : u.customTags) byTag.put(t, new JSONArray());
        for (Map.Entry<String, Set<String>> e : u.contactTags.entrySet()) {
            for (String t : e.getValue()) byTag.computeIfAbsent(t, k -> new JSONArray()).put(e.getKey());
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byTag.entrySet()) list.put(new JSONObject().put("tag_text", e.getKey()).put("contacts", e.getValue()));
        return Resp.json(new JSONObject().put("custom_tags", list));
    }

    // ---- The message log ----

    /** Counts of internet messages the server relayed (their text is encrypted, so only when and to whom). */
    void relayed(User from, User to, Store.Msg m) throws Exception {
        if (!to.hashedId.isEmpty()) addRec(from, m.created, to.hashedId, "", true, null, "dm", "dm" + m.id);
        if (!from.hashedId.isEmpty()) addRec(to, m.created, from.hashedId, "", false, null, "dm", "dm" + m.id);
    }

    private boolean addRec(User u, long ts, String contact, String name, boolean sent, String body, String source, String localId) throws Exception {
        if (!u.recordKeys.add(source + "|" + localId + "|" + ts)) return false;
        Rec r = new Rec();
        r.ts = ts;
        r.contact = contact;
        r.name = name;
        r.sent = sent;
        r.body = body;
        r.source = source;
        r.localId = localId;
        u.records.add(r);
        return true;
    }

    private static List<String> splitRow(String line) throws Exception {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') quoted = !quoted;
            else if (c == ';' && !quoted) {
                out.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        out.add(cur.toString());
        return out;
    }

    /** The CSV of Record rows (UploadUtil, WebService.forceUserUpload): stored once per message. */
    private Resp upload(User u, Req r) throws Exception {
        Part file = r.file("csv_file");
        if (file == null) return Resp.error("No csv_file");
        String[] lines = new String(file.data, StandardCharsets.UTF_8).split("\r?\n");
        if (lines.length == 0) return Resp.error("Empty file");
        List<String> header = splitRow(lines[0]);
        int received = 0, added = 0;
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].isBlank()) continue;
            List<String> row = splitRow(lines[i]);
            Map<String, String> f = new LinkedHashMap<>();
            for (int k = 0; k < header.size() && k < row.size(); k++) f.put(header.get(k), row.get(k));
            received++;
            String type = f.getOrDefault("Type", "");
            if (type.equals("dummy")) {
                u.flags.put("upload_" + f.getOrDefault("upload_type", "full"), String.valueOf(Store.now()));
                continue;
            }
            long ts;
            try {
                ts = Long.parseLong(f.getOrDefault("timestamp", "").trim());
            } catch (NumberFormatException e) {
                continue;
            }
            String body = f.getOrDefault("Body", "").replace("\\'", "'");
            if (addRec(u, ts, f.getOrDefault("Address", ""), f.getOrDefault("Name", ""), type.equals("sent"), body,
                    f.getOrDefault("source", "sms"), f.getOrDefault("local_message_id", ""))) added++;
        }
        u.records.sort((a, b) -> Long.compare(a.ts, b.ts));
        if (!r.s("upload_type").equals("contact") && added > 0) {
            for (MeiMsg m : generate(u, null, true)) store.push(u, Store.map("type", 202, "mei_message_id", m.id));
            Stats mine = Analysis.meThem(u.records)[0];
            if (mine.texts > 0) store.push(u, Store.map("type", 212, "prediction", Analysis.colour(mine)));
        }
        return Resp.json(new JSONObject().put("status", "SUCCESS").put("rows_received", received).put("rows_new", added));
    }

    private Resp flag(User u, Req r) throws Exception {
        String id = r.has("local_message_id") ? r.s("local_message_id") : r.s("message_id");
        for (Rec rec : u.records) if (rec.localId.equals(id)) rec.flag = r.s("flag");
        return Resp.text("success");
    }

    // ---- Moods and details ----

    /** The user's moods per day: the daily mood answer where given, else the mood of the day's sent texts. */
    private Resp userDetails(User u) throws Exception {
        Map<Long, JSONObject> byDay = new java.util.TreeMap<>();
        Map<Long, Stats> texts = new java.util.TreeMap<>();
        for (Rec r : u.records) if (r.sent && r.body != null) Analysis.addText(texts.computeIfAbsent(r.ts / Analysis.DAY, k -> new Stats()), r.body);
        for (Map.Entry<Long, Stats> e : texts.entrySet()) {
            if (e.getValue().pos + e.getValue().neg == 0) continue;
            byDay.put(e.getKey(), new JSONObject().put("label", "mood").put("ts", (e.getKey() + 1) * Analysis.DAY - 1)
                    .put("value", (int) Math.round(50 + 50 * e.getValue().mood()))
                    .put("notes", "From the mood words of " + e.getValue().texts + " messages you sent"));
        }
        for (MeiMsg m : store.meiMessages.values()) {
            if (m.userId != u.id || !"daily_mood".equals(m.subtype) || m.responseNumber < 0) continue;
            byDay.put(m.responded / Analysis.DAY, new JSONObject().put("label", "mood").put("ts", m.responded)
                    .put("value", m.responseNumber).put("notes", m.response));
        }
        JSONArray list = new JSONArray();
        for (JSONObject o : byDay.values()) list.put(o);
        for (String[] d : u.details) {
            if (d[3].isEmpty()) list.put(new JSONObject().put("label", d[0]).put("notes", d[1]).put("ts", Long.parseLong(d[2])));
        }
        return Resp.json(new JSONObject().put("user_details", list));
    }

    private Resp evaluate(String draft) throws Exception {
        if (draft.isBlank()) return Resp.error("Nothing to check");
        Stats s = new Stats();
        Analysis.addText(s, draft);
        double mood = Analysis.mood(draft);
        String colour = s.anger > 0 || mood < -0.2 ? "RED" : mood > 0.2 ? "GREEN" : "WHITE";
        return Resp.json(new JSONObject().put("color", colour).put("score", Analysis.round(mood)));
    }

    private Resp outliers(User u, String contact) throws Exception {
        List<Rec> recs = Analysis.sorted(u.records, contact);
        double sum = 0, sq = 0;
        int n = 0;
        for (Rec r : recs) if (r.body != null) {
            sum += r.body.length();
            sq += r.body.length() * (double) r.body.length();
            n++;
        }
        JSONArray out = new JSONArray();
        if (n < 5) return Resp.json(out);
        double mean = sum / n, sd = Math.sqrt(Math.max(1e-9, sq / n - mean * mean));
        for (Rec r : recs) {
            if (r.body == null) continue;
            double z = (r.body.length() - mean) / sd, mood = Analysis.mood(r.body);
            if (Math.abs(z) < 2 && Math.abs(mood) < 1) continue;
            out.put(new JSONObject().put("contact_number", r.contact).put("contact_name", r.name).put("timestamp", r.ts)
                    .put("direction", r.sent ? "sent" : "received").put("length", r.body.length()).put("mood", Analysis.round(mood))
                    .put("reason", Math.abs(z) >= 2 ? "unusual length" : mood > 0 ? "very positive" : "very negative"));
        }
        return Resp.json(out);
    }

    // ---- Mei messages ----

    JSONObject meiJson(MeiMsg m) throws Exception {
        JSONObject j = new JSONObject().put("mei_message_id", m.id).put("contact_name", m.contactName).put("status", m.status)
                .put("mei_message_text", m.text).put("response_options", m.options).put("subtype", m.subtype)
                .put("mei_message_type_id", m.typeId).put("display_timestamp", m.displayTs);
        if (!m.contact.isEmpty()) j.put("contact_number", m.contact);
        return j;
    }

    private MeiMsg mei(User u, String contact, int type, String text, String options, boolean now) throws Exception {
        for (MeiMsg m : store.meiMessages.values()) {
            if (m.userId == u.id && m.contact.equals(contact) && m.typeId == type && m.responded == 0) {
                m.text = text;
                return null;
            }
        }
        MeiMsg m = new MeiMsg();
        m.id = store.id();
        m.userId = u.id;
        m.contact = contact;
        m.contactName = contact.isEmpty() ? "" : nameOf(u, contact);
        m.typeId = type;
        m.text = text;
        m.options = options;
        m.created = Store.now();
        m.status = now ? "display_now" : "display_delayed";
        m.displayTs = now ? 0 : Store.now() + 3 * 3_600_000L;
        store.meiMessages.put(m.id, m);
        return m;
    }

    /** New observations about one contact (or, for null, across contacts), from the uploaded log. */
    private List<MeiMsg> generate(User u, String contact, boolean now) throws Exception {
        List<MeiMsg> made = new ArrayList<>();
        String agree = "AGREE_DISAGREE_TELL_SKIP";
        if (contact != null) {
            Stats[] s = Analysis.meThem(Analysis.sorted(u.records, contact));
            if (s[0].messages + s[1].messages < 5) return made;
            String name = nameOf(u, contact);
            if (s[0].messages > 1.5 * s[1].messages) {
                made.add(mei(u, contact, 11, "You send " + name + " " + s[0].messages + " messages for every " + s[1].messages
                        + " you get back. Are you the one keeping this going?", agree, now));
            } else if (s[1].messages > 1.5 * s[0].messages) {
                made.add(mei(u, contact, 11, name + " writes to you more than you write back (" + s[1].messages + " to "
                        + s[0].messages + "). Do they want more of your time?", agree, now));
            }
            if (s[1].responses > 0) {
                long minutes = Math.round(s[1].responseMinutes / s[1].responses);
                made.add(mei(u, contact, 12, name + " usually answers you within " + minutes + " minutes, right?", agree, now));
            }
            if (s[1].texts > 0 && s[1].per(s[1].questions) > 0.3) {
                made.add(mei(u, contact, 13, name + " asks you a lot of questions (" + s[1].questions + " of " + s[1].texts
                        + " messages). Curious about you?", agree, now));
            }
            double mood = Analysis.meThem(Analysis.sorted(u.records, contact))[1].mood();
            if (s[1].pos + s[1].neg > 0) {
                made.add(mei(u, contact, 14, name + " seems " + (mood > 0.2 ? "upbeat" : mood < -0.2 ? "down" : "even-tempered")
                        + " in your chats lately, right?", agree, now));
            }
        } else {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Rec r : u.records) if (r.ts > Store.now() - 7 * Analysis.DAY) counts.merge(r.contact, 1, Integer::sum);
            String top = null;
            for (Map.Entry<String, Integer> e : counts.entrySet()) if (top == null || e.getValue() > counts.get(top)) top = e.getKey();
            if (top != null && counts.get(top) >= 5) {
                made.add(mei(u, "", 21, "You talked most with " + nameOf(u, top) + " this week (" + counts.get(top)
                        + " messages). Are they on your mind?", agree, now));
            }
            Stats mine = Analysis.meThem(u.records)[0];
            if (mine.pos + mine.neg >= 3) {
                made.add(mei(u, "", 22, "Your messages have sounded " + (mine.mood() > 0.2 ? "mostly positive" : mine.mood() < -0.2
                        ? "a little low" : "balanced") + " lately. Is that how you feel?", agree, now));
            }
        }
        made.removeIf(m -> m == null);
        return made;
    }

    private Resp stats(User u, String contact, boolean noDelay) throws Exception {
        if (!contact.isEmpty() && !knows(u, contact)) return Resp.error(NO_CONTACT);
        generate(u, contact.isEmpty() ? null : contact, noDelay);
        JSONArray out = new JSONArray();
        for (MeiMsg m : store.meiMessages.values()) {
            if (m.userId != u.id || m.responded != 0 || "daily_mood".equals(m.subtype)) continue;
            if (contact.isEmpty() ? !m.contact.isEmpty() : !m.contact.equals(contact)) continue;
            if (noDelay) {
                m.status = "display_now";
                m.displayTs = 0;
            }
            out.put(meiJson(m));
        }
        return Resp.json(out);
    }

    private Resp chargeAlerts(User u) throws Exception {
        List<MeiMsg> delayed = new ArrayList<>();
        for (MeiMsg m : store.meiMessages.values()) {
            if (m.userId == u.id && m.responded == 0 && "display_delayed".equals(m.status)) delayed.add(m);
        }
        boolean free = u.subscriber && u.subscriptionEnd > Store.now();
        if (!free && !store.debit(u, delayed.size(), "Mei alerts")) return Resp.error("Not enough credits to see " + delayed.size() + " alerts now");
        for (MeiMsg m : delayed) {
            m.status = "display_now";
            m.displayTs = 0;
        }
        return Resp.json(new JSONObject().put("status", "SUCCESS").put("charged", free ? 0 : delayed.size()).put("balance", store.balance(u)));
    }

    private Resp dailyMood(User u) throws Exception {
        long today = Store.now() / Analysis.DAY;
        for (MeiMsg m : store.meiMessages.values()) {
            if (m.userId == u.id && "daily_mood".equals(m.subtype) && m.created / Analysis.DAY == today) {
                return m.responded == 0 ? Resp.json(meiJson(m)) : Resp.error("Today's mood is already in");
            }
        }
        Stats yesterday = new Stats();
        for (Rec r : u.records) if (r.sent && r.body != null && r.ts / Analysis.DAY == today - 1) Analysis.addText(yesterday, r.body);
        String lead = yesterday.pos + yesterday.neg == 0 ? "" : yesterday.mood() > 0.2 ? "Your messages sounded upbeat yesterday. "
                : yesterday.mood() < -0.2 ? "Your messages sounded a bit low yesterday. " : "Your messages sounded calm yesterday. ";
        MeiMsg m = new MeiMsg();
        m.id = store.id();
        m.userId = u.id;
        m.typeId = 1;
        m.subtype = "daily_mood";
        m.text = lead + "How are you feeling today?";
        m.options = "SLIDER_SAD_HAPPY_SKIP";
        m.created = Store.now();
        store.meiMessages.put(m.id, m);
        return Resp.json(meiJson(m));
    }

    private Resp respond(User u, Req r) throws Exception {
        MeiMsg m = store.meiMessages.get(r.l("mei_message_id", -1));
        if (m == null || m.userId != u.id) return Resp.error("No such Mei message");
        if (r.i("response_status", 2) == 1) {
            m.status = "display_delayed";
            m.displayTs = Store.now() + Analysis.DAY;
            return Resp.json(new JSONObject().put("display_timestamp", m.displayTs));
        }
        m.responded = r.l("response_timestamp", Store.now());
        m.responseNumber = r.i("response_number", -1);
        m.response = (r.s("response_boolean") + " " + r.s("response_choice_id") + " " + r.s("response_text")).trim();
        m.status = "answered";
        return Resp.json(new JSONObject().put("display_timestamp", 0));
    }

    // ---- Ask a question ----

    private static final Object[][] QUESTIONS = {
            {1L, 1.0, "my_mood", "How have I been feeling lately?", false},
            {2L, 1.0, "my_people", "Who do I talk with most?", false},
            {3L, 2.0, "crush", "Does this contact like me?", true},
            {4L, 1.0, "effort", "Who puts more into our chats?", true},
            {5L, 1.0, "their_mood", "How does this contact feel lately?", true}};

    private Resp askQuestions(User u, String contact) throws Exception {
        if (!contact.isEmpty() && !knows(u, contact)) return Resp.error(NO_CONTACT);
        JSONArray list = new JSONArray();
        for (Object[] q : QUESTIONS) {
            if ((Boolean) q[4] != !contact.isEmpty()) continue;
            list.put(new JSONObject().put("id", q[0]).put("cost", q[1]).put("description", q[2]).put("question_text", q[3]));
        }
        return Resp.json(list);
    }

    private Resp ask(User u, long id, String contact) throws Exception {
        Object[] q = null;
        for (Object[] x : QUESTIONS) if ((Long) x[0] == id) q = x;
        if (q == null) return Resp.error("No such question");
        if (!contact.isEmpty() && !knows(u, contact)) return Resp.error(NO_CONTACT);
        List<Rec> recs = Analysis.sorted(u.records, contact.isEmpty() ? null : contact);
        Stats[] s = Analysis.meThem(recs);
        if (s[0].messages + s[1].messages == 0) return Resp.error("There are no messages to answer from yet");
        boolean free = u.subscriber && u.subscriptionEnd > Store.now();
        if (!free && !store.debit(u, (Double) q[1], "asked " + q[2])) {
            return Resp.error("Not enough credits: this question costs " + short_((Double) q[1]) + " credits");
        }
        String name = contact.isEmpty() ? "" : nameOf(u, contact), text;
        double percent = 0;
        switch ((String) q[2]) {
            case "my_mood":
                text = "Your sent messages hold " + s[0].pos + " happy and " + s[0].neg + " unhappy words: you have sounded <b>"
                        + (s[0].mood() > 0.2 ? "mostly positive" : s[0].mood() < -0.2 ? "rather low" : "balanced") + "</b>.";
                break;
            case "my_people": {
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (Rec r : recs) counts.merge(r.contact, 1, Integer::sum);
                String top = null;
                for (Map.Entry<String, Integer> e : counts.entrySet()) if (top == null || e.getValue() > counts.get(top)) top = e.getKey();
                text = "You talk most with <b>" + nameOf(u, top) + "</b>: " + counts.get(top) + " of your " + recs.size() + " messages.";
                break;
            }
            case "crush": {
                double share = (double) s[1].messages / (s[0].messages + s[1].messages);
                double starts = s[0].initiations + s[1].initiations == 0 ? 0.5 : (double) s[1].initiations / (s[0].initiations + s[1].initiations);
                double questions = Math.min(1, s[1].per(s[1].questions) * 3);
                percent = Analysis.round(Math.max(0, Math.min(1, 0.3 * share + 0.25 * starts + 0.2 * s[1].responseScore()
                        + 0.15 * (s[1].mood() + 1) / 2 + 0.1 * questions)));
                text = name + " writes " + s[1].messages + " of your " + (s[0].messages + s[1].messages) + " messages, starts "
                        + Math.round(starts * 100) + "% of your chats and asks " + s[1].questions + " questions: <b>"
                        + Math.round(percent * 100) + "%</b>.";
                break;
            }
            case "effort": {
                double mine = s[0].messages * (1 + s[0].avgLength() / 50), theirs = s[1].messages * (1 + s[1].avgLength() / 50);
                text = (mine > theirs * 1.2 ? "<b>You</b> put more into your chats" : theirs > mine * 1.2 ? "<b>" + name + "</b> puts more into your chats"
                        : "You and " + name + " put about the same into your chats") + " (" + s[0].messages + " messages from you, "
                        + s[1].messages + " from " + name + ").";
                break;
            }
            default:
                text = name + "'s messages hold " + s[1].pos + " happy and " + s[1].neg + " unhappy words: they seem <b>"
                        + (s[1].mood() > 0.2 ? "upbeat" : s[1].mood() < -0.2 ? "down" : "even-tempered") + "</b> lately.";
        }
        return Resp.json(new JSONObject().put("display_text", text).put("crush_percent", percent).put("contact_name", name));
    }

    // ---- Personality ----

    private Resp personality(User u, String contact, boolean charge) throws Exception {
        List<Rec> recs = Analysis.sorted(u.records, contact.isEmpty() ? null : contact);
        Stats[] s = Analysis.meThem(recs);
        Stats writer = contact.isEmpty() ? s[0] : s[1];
        JSONObject edited = u.personality.get(contact);
        if (writer.texts == 0 && edited == null) return Resp.error(contact.isEmpty() ? "There are no sent messages to read yet" : NO_CONTACT);
        boolean free = u.subscriber && u.subscriptionEnd > Store.now();
        if (charge && !free && !store.debit(u, 2, "personality")) return Resp.error("Not enough credits: a personality costs 2 credits");
        JSONObject facets = Analysis.personality(writer);
        if (edited != null) for (java.util.Iterator<String> it = edited.keys(); it.hasNext(); ) {
            String k = it.next();
            facets.put(k, edited.get(k));
        }
        return Resp.json(new JSONObject().put("personality", new JSONObject().put("personality", facets)
                .put("message_count", writer.texts).put("word_count", writer.words)));
    }

    private Resp setPersonality(User u, Req r, String contact) throws Exception {
        Part f = r.file("json_file");
        JSONObject given;
        try {
            given = new JSONObject(f != null ? new String(f.data, StandardCharsets.UTF_8) : r.s("json_file"));
        } catch (Exception e) {
            return Resp.error("The personality could not be read");
        }
        JSONObject p = given.optJSONObject("personality");
        if (p != null && p.optJSONObject("personality") != null) p = p.optJSONObject("personality");
        JSONObject facets = p != null ? p : given, kept = new JSONObject();
        for (java.util.Iterator<String> it = facets.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.startsWith("facet_") || k.startsWith("big5_")) {
                double v = facets.optDouble(k, -1);
                if (v >= 0) kept.put(k, v > 1 ? v / 100 : v);
            }
        }
        if (kept.length() == 0) return Resp.error("No facets in the file");
        u.personality.put(contact, kept);
        return personality(u, contact, false);
    }
}
