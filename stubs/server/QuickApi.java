package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.BackendServer.Part;
import server.BackendServer.Req;
import server.BackendServer.Resp;
import server.Store.Channel;
import server.Store.Msg;
import server.Store.User;

/**
 * The quick messaging API (api/v1/quick/..., api/v2/quick/add-multipart-message, getChannelTest)
 * and the second-number API (v2/api/v1/quick/...). Replies are the envelope the app reads:
 * {"state","message","data","errorCode"}; a user whose ids or key do not match gets Fail/11.
 */
final class QuickApi {

    private final BackendServer server;
    private final Store store;

    QuickApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    Resp handle(String name, Req r) throws Exception {
        switch (name) {
            case "sign-up": return signUp(r);
            case "update-token": return updateToken(r);
            case "update-user-state": return updateUserState(r);
            case "delete/user": return deleteUser(r);
            case "contact-list-sync": return contactSync(r);
            case "get-follow-contact-details": return followContact(r);
            case "add-multipart-message": return addMessage(r);
            case "get-post": return getPost(r);
            case "confirm-message-for-sender": return confirmForSender(r);
            case "sync-confirm-message": return syncConfirm(r);
            case "sync-confirm-fail-message": return confirmFail(r);
            case "flag-message-for-sender": return flagMessage(r);
            case "remove/message": return removeMessage(r);
            case "upload-image": return uploadImage(r);
            case "create-or-update-group": return createOrUpdateGroup(r);
            case "get-group-details": case "getChannelTest": return groupDetails(r, name.equals("getChannelTest"));
            case "premium-redeemed": return premiumRedeemed(r);
            case "get_latest_version": return latestVersion(r);
            case "feed_services": return feedServices(r);
            case "my-twilio-phone-numbers": return myNumbers(r);
            case "twilio-phone-number": return newNumber(r);
            case "twilio-send-sms": return sendSms(r);
            case "twilio-incoming-sms": return incomingSms(r);
            default: return null;
        }
    }

    static Resp env(String state, String message, int code, JSONObject data) throws Exception {
        return Resp.json(new JSONObject().put("state", state).put("message", message)
                .put("data", data == null ? new JSONObject() : data).put("errorCode", code));
    }

    static Resp ok(int code, String message, JSONObject data) throws Exception {
        return env("Success", message, code, data);
    }

    static Resp fail(int code, String message) throws Exception {
        return env("Fail", message, code, null);
    }

    static Resp notAuthentic() throws Exception {
        return fail(11, "Non Authentic Call");
    }

    /**
     * The caller: userID with its apiKey, or (calls without a key) the server-issued encrypted id,
     * which must then belong to the same user. Learns the hashed id the app computes.
     */
    User auth(Req r) throws Exception {
        User u = null;
        if (r.has("userID")) u = store.userById(r.i("userID", -1));
        if (u != null) {
            boolean keyOk = r.has("apiKey") ? u.apiKey.equals(r.s("apiKey")) : u.encryptedHash.equals(r.s("encrypted_user_id"));
            if (!keyOk) return null;
        } else {
            u = store.userByEncrypted(r.s("encrypted_user_id"));
        }
        if (u != null) seen(u, r.s("hashed_user_id"));
        return u;
    }

    void seen(User u, String hashed) throws Exception {
        if (hashed != null && !hashed.isEmpty() && !hashed.equals(u.hashedId)) {
            User other = store.userByHash(hashed);
            if (other == null || other == u) u.hashedId = hashed;
        }
        u.activeDays.add(Store.now() / 86_400_000L);
    }

    // ---- Account ----

    private JSONObject userJson(User u, boolean full) throws Exception {
        JSONObject j = new JSONObject().put("userID", u.id).put("fcmID", u.token).put("apiKey", u.apiKey).put("utc", u.utc)
                .put("status", u.online ? 1 : 0).put("updatedAt", Store.date(u.updated)).put("publicKey", u.publicKey)
                .put("encryptedHash", u.encryptedHash).put("userIdHash", u.hashedId).put("appPlatform", u.platform)
                .put("appVersion", u.appVersion).put("isPremium", u.premium);
        if (full) j.put("contactID", u.contactId).put("country", u.country).put("createdAt", Store.date(u.created));
        return j;
    }

    private Resp signUp(Req r) throws Exception {
        String number = r.s("number").trim();
        if (Store.digits(number).isEmpty()) return fail(4, "A phone number is needed");
        if (!r.has("idToken")) return fail(4, "The phone number was not verified");
        User u = null;
        for (User x : store.users.values()) if (Store.digits(x.number).equals(Store.digits(number))) u = x;
        boolean isNew = u == null;
        if (isNew) {
            u = store.newUser(number);
            u.country = r.s("numberCountryISO");
        }
        u.currentCountry = r.s("currentCountryISO");
        if (r.has("fcmID")) u.token = r.s("fcmID");
        u.utc = r.s("utc");
        if (r.has("publicKey")) u.publicKey = r.s("publicKey");
        if (r.has("platform")) u.platform = r.s("platform");
        if (r.has("appVersion")) u.appVersion = r.s("appVersion");
        u.firebaseProject = r.s("firebase_project");
        u.dmEnabled = !r.has("isDMEnabled") || r.b("isDMEnabled");
        u.loggedIn = true;
        u.updated = Store.now();
        seen(u, "");
        if (!u.appVersion.isEmpty()) store.versions.putIfAbsent(u.appVersion, Store.now());
        JSONObject data = new JSONObject().put("user", userJson(u, isNew)).put("config", store.salt).put("rcs_user", true);
        if (isNew) {
            data.put("contact", new JSONObject().put("contactID", u.contactId).put("number", u.number).put("contactType", 1)
                    .put("isSync", 1).put("createdAt", Store.date(u.created)).put("updatedAt", Store.date(u.updated)));
            for (User other : store.users.values()) {
                if (other == u) continue;
                for (String n : other.syncedNumbers) {
                    if (Store.digits(n).equals(Store.digits(number))) {
                        store.push(other, Store.map("type", 60, "targetNumber", n));
                        break;
                    }
                }
            }
        }
        return ok(isNew ? 1 : 2, isNew ? "User registered" : "User logged in", data);
    }

    private Resp updateToken(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        String token = r.s("token");
        if (token.isEmpty()) return fail(4, "No token");
        if (!token.equals(u.token) && !u.token.isEmpty()) {
            List<Map<String, String>> waiting = store.pushes.remove(u.token);
            if (waiting != null) store.pushes.computeIfAbsent(token, k -> new ArrayList<>()).addAll(waiting);
        }
        u.token = token;
        u.firebaseProject = r.s("firebase_project");
        u.updated = Store.now();
        return ok(0, "Token updated", new JSONObject().put("current_time", Store.date(Store.now())));
    }

    private Resp updateUserState(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        if (r.has("isLoggedIn")) u.loggedIn = r.b("isLoggedIn");
        if (r.has("isUserOnline")) u.online = r.b("isUserOnline");
        if (r.has("isDMEnabled")) u.dmEnabled = r.b("isDMEnabled");
        u.updated = Store.now();
        return ok(118, "State updated", null);
    }

    private Resp deleteUser(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        store.deleteUser(u);
        return ok(0, "User deleted", null);
    }

    private Resp premiumRedeemed(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        u.premium = true;
        return ok(0, "Premium redeemed", null);
    }

    // ---- Contacts ----

    private Resp contactSync(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        if (r.has("token")) u.token = r.s("token");
        if (r.has("appVersion")) {
            u.appVersion = r.s("appVersion");
            store.versions.putIfAbsent(u.appVersion, Store.now());
        }
        JSONArray list;
        try {
            list = new JSONArray(r.s("contactList").isEmpty() ? "[]" : r.s("contactList"));
        } catch (Exception e) {
            return fail(4, "contactList is no JSON array");
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry == null) continue;
            String number = entry.optString("number", "");
            if (number.isEmpty()) continue;
            u.syncedNumbers.add(number);
            User c = store.userByNumber(number);
            if (c == null || c == u || number.startsWith(Store.FOLLOW_PREFIX)) continue;
            result.put(new JSONObject().put("userID", c.id).put("number", number).put("status", c.online ? 1 : 0)
                    .put("publicKey", c.publicKey).put("isDMEnabled", c.dmEnabled).put("isLoggedIn", c.loggedIn)
                    .put("updatedAt", Store.date(c.updated)));
        }
        return ok(109, "Contacts synced", new JSONObject().put("jsonArrayContactListResult", result));
    }

    private Resp followContact(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        User other = store.userByHash(r.s("hashed_recipient_id"));
        if (other == null) return fail(4, "User not found");
        return ok(119, "Contact found", new JSONObject().put("user", new JSONObject().put("userID", other.id).put("activeUser", 0)
                .put("status", other.online ? 1 : 0).put("updatedAt", Store.date(other.updated)).put("publicKey", other.publicKey)
                .put("createdAt", Store.date(other.created)).put("isDMEnabled", other.dmEnabled).put("userIdHash", other.hashedId)
                .put("number", Store.followNumber(other))));
    }

    // ---- Messages ----

    static JSONObject channelJson(Channel c) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int id : c.members) ids.append(ids.length() == 0 ? "" : ",").append(id);
        return new JSONObject().put("channelID", c.id).put("name", c.name).put("topicID", "channel_" + c.id)
                .put("userIDs", ids.toString()).put("createdBy", c.createdBy).put("createdAt", Store.date(c.created))
                .put("updatedAt", Store.date(c.updated)).put("groupProfileImageID", c.imageId)
                .put("groupProfileImagePath", c.imagePath);
    }

    private Channel channelFor(User sender, List<User> to, long requested, boolean group) throws Exception {
        Channel c = store.channels.get(requested);
        if (c != null && c.members.contains(sender.id)) return c;
        Set<Integer> want = new LinkedHashSet<>();
        want.add(sender.id);
        for (User t : to) want.add(t.id);
        for (Channel x : store.channels.values()) {
            if (x.group == group && new LinkedHashSet<>(x.members).equals(want)) return x;
        }
        c = new Channel();
        c.id = store.id();
        c.createdBy = sender.id;
        c.group = group;
        c.members.addAll(want);
        c.created = c.updated = Store.now();
        store.channels.put(c.id, c);
        return c;
    }

    static JSONObject partJson(Store.Media m) throws Exception {
        return new JSONObject().put("part_media_path", m.path).put("part_type", m.type).put("part_name", m.name).put("part_id", m.id);
    }

    private Resp addMessage(Req r) throws Exception {
        User s = auth(r);
        if (s == null) return notAuthentic();
        List<User> to = new ArrayList<>();
        List<String> raw = new ArrayList<>();
        boolean follow = false;
        for (String t : r.s("targetNumber").split(",")) {
            t = t.trim();
            User u = store.userByNumber(t);
            if (u == null || u == s || to.contains(u)) continue;
            to.add(u);
            raw.add(t);
            follow |= t.startsWith(Store.FOLLOW_PREFIX);
        }
        if (to.isEmpty()) return fail(4, "The recipient does not use the app");
        boolean group = to.size() > 1;
        Channel ch = channelFor(s, to, r.l("channelID", -1), group);
        Msg m = new Msg();
        m.id = store.id();
        m.channelId = ch.id;
        m.senderId = s.id;
        m.type = group ? 2 : r.b("incognitoMode") ? 1 : 0;
        m.content = r.s("content");
        m.senderNumber = follow ? Store.followNumber(s) : s.number;
        m.created = m.updated = Store.now();
        m.targetNumbers = String.join(",", raw);
        String mediaType = r.s("mediaType");
        if (r.has("mediaParts")) {
            try {
                JSONArray given = new JSONArray(r.s("mediaParts"));
                for (int i = 0; i < given.length(); i++) {
                    JSONObject p = given.optJSONObject(i);
                    if (p == null) continue;
                    Object media = p.opt("part_media");
                    byte[] data = null;
                    if (media instanceof JSONArray) {
                        data = new byte[((JSONArray) media).length()];
                        for (int k = 0; k < data.length; k++) data[k] = (byte) ((JSONArray) media).getInt(k);
                    } else if (media instanceof String) {
                        data = java.util.Base64.getMimeDecoder().decode((String) media);
                    }
                    if (data != null) {
                        m.parts.put(partJson(store.putMedia("media", p.optString("part_name"), p.optString("part_type"), data)));
                    } else if (store.media.containsKey(p.optString("part_media_path"))) {
                        m.parts.put(partJson(store.media.get(p.optString("part_media_path"))));
                    }
                }
            } catch (Exception ignored) {
                // the field held no parts JSON: only files count then
            }
        }
        for (Part f : r.files("mediaParts")) {
            m.parts.put(partJson(store.putMedia("media", f.filename, mediaType.isEmpty() ? f.type : mediaType, f.data)));
        }
        if (m.parts.length() > 0) {
            JSONObject first = m.parts.getJSONObject(0);
            m.fileId = first.getLong("part_id");
            m.filePath = first.getString("part_media_path");
            m.isImage = first.getString("part_type").startsWith("image/");
        }
        for (User t : to) m.status.put(t.id, 0);
        m.targets.addAll(m.status.keySet());
        store.messages.put(m.id, m);
        ch.updated = Store.now();
        for (int i = 0; i < to.size(); i++) {
            User t = to.get(i);
            String targets = raw.get(i);
            if (group) {
                List<String> others = new ArrayList<>(raw);
                others.remove(i);
                targets = String.join(",", others);
            }
            int type = group ? 90 : follow ? 91 : 1;
            store.push(t, Store.map("type", type, "msgID", m.id, "channelID", ch.id, "targetNumber", targets,
                    "senderNumber", m.senderNumber, "senderFCMID", s.token, "isFirst", ch.told.contains(t.id) ? 0 : 1));
            if (follow) {
                for (Store.Discussion d : store.discussions.values()) {
                    if (d.creatorId == s.id && d.recipientId == t.id && "active".equals(d.status)) d.awaitingAnswer = true;
                }
            }
            if (!group) server.analysis.relayed(s, t, m);
        }
        return ok(0, "Message sent", new JSONObject().put("msgID", m.id).put("channelID", ch.id));
    }

    private Resp getPost(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        Msg m = store.messages.get(r.l("msgID", -1));
        if (m == null || (!m.status.containsKey(u.id) && m.senderId != u.id)) return fail(21, "User not in conversation");
        Channel ch = store.channels.get(m.channelId);
        String content = m.content;
        if (m.type != 2 && m.senderId != u.id && !BackendServer.encryptedFor(u.publicKey, content)) {
            content = BackendServer.encryptFor(u.publicKey, content);
        }
        int status = m.status.getOrDefault(u.id, 0);
        JSONObject msg = new JSONObject().put("messageType", m.type).put("messageID", m.id).put("userID", m.senderId)
                .put("topicID", "channel_" + m.channelId).put("channelID", m.channelId).put("content", content)
                .put("isRead", status >= 1 ? 1 : 0).put("isError", status == 4 ? 2 : status == 3 ? 1 : 0)
                .put("hasAttachment", m.parts.length() > 0 ? 1 : 0).put("messageFrom", m.senderId).put("isSync", 1)
                .put("createdAt", Store.date(m.created)).put("updatedAt", Store.date(m.updated)).put("fileId", m.fileId)
                .put("isImage", m.isImage).put("filePath", m.filePath);
        if (m.parts.length() > 0) msg.put("parts", m.parts);
        boolean first = r.i("isFirstConversation", 0) >= 1 || (ch != null && !ch.told.contains(u.id));
        JSONObject data = new JSONObject().put("message", msg).put("isFirstConversation", first ? 1 : 0);
        if (first && ch != null) data.put("channel", channelJson(ch));
        if (ch != null) ch.told.add(u.id);
        return ok(0, "Message found", data);
    }

    private Resp confirmForSender(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        Msg m = store.messages.get(r.l("msgID", -1));
        if (m == null || !m.status.containsKey(u.id)) return fail(21, "User not in conversation");
        if (m.status.get(u.id) < 1) m.status.put(u.id, 1);
        m.updated = Store.now();
        User sender = store.userById(m.senderId);
        if (sender != null) store.push(sender, Store.map("type", 2, "msgID", m.id, "channelID", m.channelId, "senderNumber", sender.number));
        return ok(0, "Confirmed", new JSONObject().put("msgID", m.id));
    }

    private Resp syncConfirm(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        Msg m = store.messages.get(r.l("msgID", -1));
        if (m == null || (!m.status.containsKey(u.id) && m.senderId != u.id)) return fail(21, "User not in conversation");
        if (m.senderId == u.id && r.i("status", 2) == 1) {
            m.status.replaceAll((k, v) -> v == 1 ? 2 : v);
        } else if (m.status.containsKey(u.id)) {
            m.status.put(u.id, Math.max(m.status.get(u.id), 2));
        }
        m.updated = Store.now();
        return ok(109, "Synced", new JSONObject().put("msgID", m.id));
    }

    private Resp confirmFail(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        Msg m = store.messages.get(r.l("msgID", -1));
        if (m == null || m.senderId != u.id) return fail(21, "User not in conversation");
        for (Map.Entry<Integer, Integer> e : m.status.entrySet()) {
            if (e.getValue() != 0) continue;
            e.setValue(3);
            store.push(store.userById(e.getKey()), Store.map("type", 52, "senderNumber", u.number, "msgID", m.id, "channelID", m.channelId));
        }
        return ok(0, "Marked as failed", new JSONObject().put("msgID", m.id));
    }

    private Resp flagMessage(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        Msg m = store.messages.get(r.l("msgID", -1));
        if (m == null || !m.status.containsKey(u.id)) return fail(21, "User not in conversation");
        m.flag = r.i("flag", 7);
        User sender = store.userById(m.senderId);
        if (sender != null) store.push(sender, Store.map("type", 3, "msgID", m.id, "channelID", m.channelId,
                "senderNumber", sender.number, "flag", m.flag, "flagText", r.s("flagText")));
        return ok(0, "Flagged", new JSONObject().put("msgID", m.id));
    }

    private Resp removeMessage(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        Msg m = store.messages.get(r.l("msgID", -1));
        if (m == null || m.senderId != u.id) return fail(21, "User not in conversation");
        for (int id : m.status.keySet()) {
            m.status.put(id, 4);
            store.push(store.userById(id), Store.map("type", 50, "senderID", u.id, "msgID", m.id, "channelID", m.channelId));
        }
        return ok(0, "Removed", new JSONObject().put("msgID", m.id));
    }

    private Resp uploadImage(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        List<Part> files = r.files("mediaParts");
        if (files.isEmpty()) return fail(4, "No files were sent");
        JSONArray parts = new JSONArray();
        for (Part f : files) parts.put(partJson(store.putMedia("polls", f.filename, f.type, f.data)));
        return ok(0, "Uploaded " + files.size() + " files", new JSONObject().put("parts", parts));
    }

    // ---- Groups ----

    private Resp createOrUpdateGroup(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        List<User> members = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(r.s("targetUserNumbers"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                User m = o == null ? null : store.userByNumber(o.optString("number"));
                if (m != null && m != u && !members.contains(m)) members.add(m);
            }
        } catch (Exception e) {
            return fail(4, "targetUserNumbers is no JSON array");
        }
        if (members.isEmpty()) return ok(112, "None of these numbers use the app", null);
        Channel c = store.channels.get(r.l("channelID", -1));
        boolean update = c != null && c.group && c.members.contains(u.id);
        if (!update) {
            c = new Channel();
            c.id = store.id();
            c.createdBy = u.id;
            c.group = true;
            c.created = Store.now();
            store.channels.put(c.id, c);
        }
        c.name = r.s("groupName");
        c.members.clear();
        c.members.add(u.id);
        for (User m : members) c.members.add(m.id);
        c.told.retainAll(c.members);
        c.updated = Store.now();
        Part image = r.file("image");
        if (image != null) {
            String ext = r.s("mime").replaceAll("[^A-Za-z0-9]", "");
            Store.Media m = store.putMedia("groups", "group" + (ext.isEmpty() ? "" : "." + ext), image.type, image.data);
            c.imageId = m.id;
            c.imagePath = m.path;
        }
        return ok(update ? 114 : 111, update ? "Group updated" : "Group created", new JSONObject().put("channel", channelJson(c)));
    }

    private Resp groupDetails(Req r, boolean idsOnly) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        Channel c = store.channels.get(r.l("channelID", -1));
        if (c == null || !c.members.contains(u.id)) return fail(21, "User not in conversation");
        JSONObject channel = channelJson(c);
        return ok(0, "Channel", idsOnly ? new JSONObject().put("channelID", c.id).put("userIDs", channel.get("userIDs"))
                : new JSONObject().put("channel", channel));
    }

    // ---- Version, feeds ----

    /** The newest version is the highest any app has reported to this server, or its makers published; a new major one, or one published as forced, is required. */
    private Resp latestVersion(Req r) throws Exception {
        String current = r.s("currentVersion").trim();
        if (current.isEmpty()) return ok(7, "No version given", null);
        store.versions.putIfAbsent(current, Store.now());
        List<String> known = new ArrayList<>(store.versions.keySet());
        known.sort(Store::compareVersions);
        String latest = known.get(known.size() - 1);
        boolean should = Store.compareVersions(current, latest) < 0;
        JSONArray changes = new JSONArray();
        String major = current.split("\\.")[0], latestMajor = latest.split("\\.")[0];
        boolean forced = !major.equals(latestMajor);
        for (String v : known) {
            if (Store.compareVersions(v, current) <= 0) continue;
            changes.put("Version " + v + ", first reported on " + Store.date(store.versions.get(v)).substring(0, 10));
            forced |= store.forcedVersions.contains(v);
        }
        if (changes.length() == 0) changes.put("Version " + latest + " is the newest reported to this server");
        JSONObject info = new JSONObject().put("forceUpdate", should && forced).put("reccomendUpdate", should)
                .put("versionCode", latest).put("changes_title", "What's new in " + latest).put("recommendInternationalOnly", false)
                .put("changes", changes).put("release_date", Store.date(store.versions.get(latest)));
        return ok(116, should ? "Version " + latest + " is available" : "Up to date",
                new JSONObject().put("shouldUpdate", should).put("latestVersion", info));
    }

    private static final Pattern CHOICE_ACTION = Pattern.compile("(urlto|callto|smsto):(\\S+)\\s*(.*)");

    private Resp feedServices(Req r) throws Exception {
        User u = auth(r);
        if (u == null) return notAuthentic();
        JSONArray cards = new JSONArray();
        String query = r.s("feed_query");
        for (JSONObject item : server.feedItems(query)) {
            if (cards.length() >= 5) break;
            Store.Poll p = store.polls.get(item.getLong("poll"));
            if ("news".equals(r.s("feed_service"))) {
                cards.put(new JSONObject().put("rich_card_type", "google_news").put("title", item.getString("title"))
                        .put("content", item.getString("summary")).put("footer", "Polls").put("footer_url_action", item.getString("link"))
                        .put("rich_card_extra_data", Store.date(item.getLong("ts"))).put("rich_card_extra_data_2", item.getString("guid"))
                        .put("isSuccess", true));
            } else if ("polls".equals(r.s("feed_service"))) {
                for (int i = 0; i < p.questions.length() && cards.length() < 5; i++) {
                    JSONObject q = p.questions.getJSONObject(i);
                    if (!"multiple_choice".equals(q.optString("question_type", "multiple_choice"))) continue;
                    if ("open".equals(p.status) && p.creatorId != u.id && !p.respondents.contains(u.id)) {
                        // Not yet answered by this user: the card asks the question, each choice an answer.
                        JSONArray actions = new JSONArray(), choices = q.getJSONArray("choices");
                        for (int k = 0; k < choices.length(); k++) {
                            JSONObject c = choices.getJSONObject(k);
                            JSONObject action = new JSONObject().put("pollId", p.id).put("questionId", q.getLong("question_id"))
                                    .put("questionOrder", q.optLong("question_order", i + 1)).put("choiceId", c.getLong("choice_id"))
                                    .put("choiceOrder", c.optLong("choice_order", k + 1)).put("textAction", c.getString("choice_text"));
                            // A choice "urlto:LINK label", "callto:NUMBER label" or "smsto:NUMBER label" opens the link, calls or texts.
                            Matcher m = CHOICE_ACTION.matcher(c.getString("choice_text"));
                            if (m.matches()) action.put(m.group(1).equals("urlto") ? "urlToWebAction" : m.group(1).equals("callto")
                                    ? "numberToCallAction" : "numberToMessageAction", m.group(2)).put("textAction", m.group(3).isEmpty() ? m.group(2) : m.group(3));
                            actions.put(action);
                        }
                        cards.put(new JSONObject().put("rich_card_type", "stream_card_type").put("title", p.title)
                                .put("content", q.optString("question_text")).put("actions", actions).put("isSuccess", true));
                        continue;
                    }
                    cards.put(new JSONObject().put("rich_card_type", "poll_result_type").put("title", q.optString("question_text"))
                            .put("content", p.title).put("rich_card_extra_data", server.polls.questionResult(p, q, false).toString())
                            .put("rich_card_extra_data_2", server.polls.pollItem(p, u).toString()).put("isSuccess", true));
                }
            }
        }
        return ok(0, cards.length() + " cards", new JSONObject().put("cards", cards));
    }

    // ---- Second numbers ----

    private User numberUser(Req r) throws Exception {
        User u = store.userByEncrypted(r.s("encrypted_user_id"));
        if (u == null || (!u.hashedId.isEmpty() && !u.hashedId.equals(r.s("hashed_user_id")))) return null;
        seen(u, r.s("hashed_user_id"));
        return u;
    }

    private static String friendly(String n) throws Exception {
        String d = Store.digits(n);
        return d.length() == 11 && d.startsWith("1") ? "(" + d.substring(1, 4) + ") " + d.substring(4, 7) + "-" + d.substring(7) : n;
    }

    private static JSONObject capabilities() throws Exception {
        return new JSONObject().put("mms", true).put("sms", true).put("voice", false).put("fax", false);
    }

    private Resp myNumbers(Req r) throws Exception {
        User u = numberUser(r);
        if (u == null) return notAuthentic();
        JSONArray numbers = new JSONArray();
        for (String n : u.secondNumbers) {
            numbers.put(new JSONObject().put("friendlyName", friendly(n)).put("phoneNumber", n).put("isoCountry", "US")
                    .put("region", "").put("locality", "").put("addressRequirements", "none").put("beta", false)
                    .put("capabilities", capabilities()));
        }
        return ok(0, numbers.length() + " numbers", new JSONObject().put("numbers", numbers));
    }

    /** Numbers come from the fictional 555-0100..0199 range, the next one not yet given out. */
    private Resp newNumber(Req r) throws Exception {
        User u = numberUser(r);
        if (u == null) return notAuthentic();
        Set<String> taken = new LinkedHashSet<>();
        for (User x : store.users.values()) taken.addAll(x.secondNumbers);
        String number = null;
        for (int i = 0; i < 100 && number == null; i++) {
            String candidate = String.format("+1202555%04d", 100 + i);
            if (!taken.contains(candidate)) number = candidate;
        }
        if (number == null) return fail(4, "No numbers left");
        u.secondNumbers.add(number);
        JSONObject incoming = new JSONObject().put("phoneNumber", new JSONObject().put("rawNumber", number))
                .put("friendlyName", friendly(number)).put("sid", "PN" + Store.hex(Store.sha256(number)).substring(0, 32))
                .put("capabilities", capabilities()).put("status", "in-use");
        return ok(0, "Number " + number + " is yours", new JSONObject().put("incomingPhoneNumber", incoming));
    }

    private Resp sendSms(Req r) throws Exception {
        User u = numberUser(r);
        if (u == null) return notAuthentic();
        String from = r.s("from_phone_number"), to = r.s("to_phone_number"), body = r.s("body");
        if (!u.secondNumbers.contains(from)) return fail(4, "The number " + from + " is not yours");
        if (Store.digits(to).isEmpty()) return fail(4, "No recipient");
        String sid = "SM" + Store.hex(store.bytes(16));
        JSONObject message = new JSONObject().put("body", body).put("numSegments", String.valueOf(Math.max(1, (body.length() + 159) / 160)))
                .put("direction", "outbound-api").put("from", new JSONObject().put("rawNumber", from)).put("to", to)
                .put("status", "sent").put("sid", sid).put("numMedia", "0");
        store.twilioSms.add(new JSONObject(message.toString()).put("ts", Store.now()).put("userID", u.id));
        return ok(0, "Message sent", new JSONObject().put("message", message));
    }

    /** The carrier's report of a text to a second number: its owner's app is pushed it (type 93). */
    private Resp incomingSms(Req r) throws Exception {
        String to = r.s("To");
        for (User u : store.users.values()) {
            if (!u.secondNumbers.contains(to)) continue;
            store.push(u, Store.map("type", 93, "targetNumber", to, "senderNumber", r.s("From"), "message_body", r.s("Body")));
            return ok(0, "Delivered", new JSONObject());
        }
        return fail(4, "The number " + to + " is no one's");
    }
}
