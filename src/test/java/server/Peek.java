package server;

import java.util.List;

/** What the running server stand-in holds about a user, for the tests' checks; and other people who have the app. */
public final class Peek {

    private Peek() {
    }

    /** Whether the server knows a user with this number. */
    public static boolean registered(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            return store.userByNumber(number) != null;
        }
    }

    /** The push token the server sends this number's pushes to. */
    public static String token(String number) {
        return user(number).token;
    }

    /** Whether the server counts this number's user as logged in. */
    public static boolean loggedIn(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            Store.User user = store.userByNumber(number);
            return user != null && user.loggedIn;
        }
    }

    /** Another person signing up with the app on their phone: the sign-up call with a Tink public keyset of their own. */
    public static void register(String number) throws Exception {
        com.google.crypto.tink.hybrid.HybridConfig.register();
        com.google.crypto.tink.KeysetHandle keys = com.google.crypto.tink.KeysetHandle.generateNew(
                com.google.crypto.tink.hybrid.EciesAeadHkdfPrivateKeyManager.eciesP256HkdfHmacSha256Aes128CtrHmacSha256Template());
        java.io.ByteArrayOutputStream json = new java.io.ByteArrayOutputStream();
        com.google.crypto.tink.CleartextKeysetHandle.write(keys.getPublicKeysetHandle(), com.google.crypto.tink.JsonKeysetWriter.withOutputStream(json));
        // Its app has a push token of its own, which the server hands on to those it writes to.
        post(BackendServer.current(), "v1/quick/sign-up", java.util.Map.of("number", number, "idToken", "verified",
                "publicKey", java.util.Base64.getEncoder().encodeToString(json.toByteArray()), "fcmID", "push-" + number));
        // Its later calls carry its hashed id, as the app's do.
        Store store = BackendServer.current().store;
        synchronized (store) {
            BackendServer.current().quick.seen(store.userByNumber(number), Store.hex(Store.sha256(number)));
        }
    }

    /** The texts the server holds from this number's user, oldest first. */
    public static java.util.List<String> sentBy(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            Store.User user = store.userByNumber(number);
            java.util.List<String> texts = new java.util.ArrayList<>();
            for (Store.Msg message : store.messages.values()) if (user != null && message.senderId == user.id) texts.add(message.content);
            return texts;
        }
    }

    /** Another person's app sending a text (incognito: in its incognito mode) to a user of the app (several, comma-separated: a group, whose texts go as they are): encrypted with the recipient's key and posted as that app posts it. */
    public static void message(String from, String to, String text, boolean incognito) throws Exception {
        message(from, to, text, incognito, null);
    }

    /** The same with a picture (PNG bytes) as its media part, which the server keeps on its media host. */
    public static void message(String from, String to, String text, boolean incognito, byte[] png) throws Exception {
        BackendServer server = BackendServer.current();
        Store.User sender, recipient;
        synchronized (server.store) {
            sender = server.store.userByNumber(from);
            recipient = server.store.userByNumber(to);
        }
        java.util.Map<String, String> form = new java.util.HashMap<>(java.util.Map.of("userID", String.valueOf(sender.id), "apiKey", sender.apiKey,
                "targetNumber", to, "content", to.contains(",") ? text : BackendServer.encryptFor(recipient.publicKey, text), "channelID", "-1",
                "threadID", "-1", "incognitoMode", String.valueOf(incognito)));
        if (png != null) form.put("mediaParts", new org.json.JSONArray().put(new org.json.JSONObject().put("part_name", "picture.png")
                .put("part_type", "image/png").put("part_media", java.util.Base64.getEncoder().encodeToString(png))).toString());
        post(server, "v2/quick/add-multipart-message", form);
    }

    /** Another person's app writing in a poll's follow-up chat to a user of the app, who sees them under their chat number. */
    public static void chat(String from, String to, String text) throws Exception {
        message(from, Store.followNumber(user(to)), text, false);
    }

    /** That person's app confirming each text it has not confirmed yet, as it does once it has fetched one. */
    public static void receipt(String number) throws Exception {
        postEach(number, (user, message) -> Integer.valueOf(0).equals(message.status.get(user.id)), "v1/quick/confirm-message-for-sender",
                message -> java.util.Map.of("channelID", String.valueOf(message.channelId), "senderNumber", message.senderNumber));
    }

    /** That person's app taking back every text it sent (the server tells their recipients to drop them). */
    public static void remove(String number) throws Exception {
        postEach(number, (user, message) -> message.senderId == user.id, "v1/quick/remove/message", message -> java.util.Map.of());
    }

    /** That person's app giving up on each text of its own still unconfirmed (it resends them as SMS); the server tells their recipients. */
    public static void fail(String number) throws Exception {
        postEach(number, (user, message) -> message.senderId == user.id && message.status.containsValue(0),
                "v1/quick/sync-confirm-fail-message", message -> java.util.Map.of());
    }

    /** That person's app liking (reaction 1) each text it received; the server tells each sender. */
    public static void flag(String number) throws Exception {
        postEach(number, (user, message) -> message.status.containsKey(user.id), "v1/quick/flag-message-for-sender",
                message -> java.util.Map.of("flag", "1", "flagText", ""));
    }

    /** A place the Places web service knows, at "lat,lng", named as given, with its street after " | " if any. */
    public static void place(String latLng, String nameAndStreet) {
        Store.Place place = new Store.Place();
        String[] at = latLng.split(","), name = nameAndStreet.split(" \\| ", 2);
        place.lat = Double.parseDouble(at[0]);
        place.lng = Double.parseDouble(at[1]);
        place.name = name[0];
        place.vicinity = name.length > 1 ? name[1] : "";
        Store store = BackendServer.current().store;
        synchronized (store) {
            store.places.add(place);
        }
    }

    /** The app's makers publishing a newer version of it (forced: an older app must update to it), which the version check then answers. */
    public static void version(String version, boolean forced) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            store.versions.putIfAbsent(version, Store.now());
            if (forced) store.forcedVersions.add(version);
        }
    }

    /** Posts call as that person's app for each text it picks, with the text's id and the fields it gives. */
    private static void postEach(String number, java.util.function.BiPredicate<Store.User, Store.Msg> picks, String call,
                                 java.util.function.Function<Store.Msg, java.util.Map<String, String>> fields) throws Exception {
        BackendServer server = BackendServer.current();
        List<Store.Msg> picked = new java.util.ArrayList<>();
        Store.User user;
        synchronized (server.store) {
            user = server.store.userByNumber(number);
            for (Store.Msg message : server.store.messages.values()) if (picks.test(user, message)) picked.add(message);
        }
        for (Store.Msg message : picked) {
            java.util.Map<String, String> form = new java.util.HashMap<>(fields.apply(message));
            form.put("userID", String.valueOf(user.id));
            form.put("apiKey", user.apiKey);
            form.put("msgID", String.valueOf(message.id));
            post(server, call, form);
        }
    }

    /** Another person's open poll, with this title, that the recipient answered; its creator asks the recipient to chat about it. */
    public static void discussion(String creator, String recipient, String title) throws Exception {
        Store store = BackendServer.current().store;
        Store.User asking = user(creator), asked = user(recipient);
        long pollId;
        synchronized (store) {
            Store.Poll poll = openPoll(title);
            poll.creatorId = asking.id;
            poll.creditsPerResponse = 2;
            poll.respondents.add(asked.id);
            pollId = poll.id;
        }
        postAs(asking, "sms_log/initiate_poll_follow_on_discussion/", java.util.Map.of("poll_id", String.valueOf(pollId),
                "recipient_user_id", asked.hashedId, "recipient_nickname", "Respondent 1"));
    }

    /** That person's app ending, as its creator, each poll chat it asked for. */
    public static void end(String creator) throws Exception {
        decide(creator, "creator", "end");
    }

    /** That person's app deciding (approve, reject or end) on its poll chat as its creator or recipient. */
    public static void decide(String number, String role, String decision) throws Exception {
        postAs(user(number), "sms_log/change_follow_discussion_status/", java.util.Map.of("creator_or_recipient", role, "decision", decision));
    }

    /** Someone texting the owner's second number: the carrier reports it to the server. */
    public static void secondSms(String from, String owner, String text) throws Exception {
        post(BackendServer.current(), "v1/quick/twilio-incoming-sms", java.util.Map.of("From", from, "To", user(owner).secondNumbers.get(0), "Body", text));
    }

    /** That person's app buying a credit bundle, its Play order paid: a test's own call, as BillingClient.setPaid is (no step of the start command buys). */
    public static void buy(String number, String sku) throws Exception {
        postAs(user(number), "sms_log/purchase_mei_credits/", java.util.Map.of("product_name", sku, "order_id", "GPA." + System.nanoTime()));
    }

    /**
     * That person's app creating a poll with this title and the choices after " | " (yes or no when none); it waits for the moderators. A contest has winners picked, and closes at its first answer;
     * a paid poll pays 50 credits for each of the one response it asks for.
     */
    public static void newPoll(String creator, String titleAndChoices, String kind) throws Exception {
        String[] parts = (titleAndChoices + (titleAndChoices.contains(" | ") ? "" : " | Yes | No")).split(" \\| ");
        String title = parts[0];
        org.json.JSONArray choices = new org.json.JSONArray();
        for (int i = 1; i < parts.length; i++) choices.put(new org.json.JSONObject().put("choice_text", parts[i]));
        java.util.Map<String, String> form = new java.util.HashMap<>(java.util.Map.of("questionnaire_title", title, "json_file", new org.json.JSONObject().put("questions", new org.json.JSONArray().put(new org.json.JSONObject()
                        .put("question_text", title).put("choices", choices))).toString()));
        if (kind.equals("contest")) form.putAll(java.util.Map.of("bid_type", "winner", "minimum_responses_required", "1"));
        if (kind.equals("paid")) form.putAll(java.util.Map.of("credits_per_response", "50", "minimum_responses_required", "1"));
        postAs(user(creator), "sms_log/create_poll/", form);
    }

    /** That user's app answering each open poll of someone else: every question with its choice of that text. */
    public static void answer(String number, String choice) throws Exception {
        Store.User user = user(number);
        Store store = BackendServer.current().store;
        List<Store.Poll> open = new java.util.ArrayList<>();
        synchronized (store) {
            for (Store.Poll poll : store.polls.values()) if (poll.status.equals("open") && poll.creatorId != user.id) open.add(poll);
        }
        for (Store.Poll poll : open) {
            postAs(user, "sms_log/set_poll_answers/", java.util.Map.of("poll_id", String.valueOf(poll.id), "json_file", new org.json.JSONObject().put("answers", chosen(poll, choice)).toString()));
        }
    }

    /** Each of the poll's questions with its choice of that text, as question_id and choice_id. */
    private static org.json.JSONArray chosen(Store.Poll poll, String choice) throws Exception {
        org.json.JSONArray chosen = new org.json.JSONArray();
        for (int i = 0; i < poll.questions.length(); i++) {
            org.json.JSONObject question = poll.questions.getJSONObject(i);
            org.json.JSONArray choices = question.getJSONArray("choices");
            for (int k = 0; k < choices.length(); k++) {
                if (!choices.getJSONObject(k).getString("choice_text").equals(choice)) continue;
                chosen.put(new org.json.JSONObject().put("question_id", question.getLong("question_id")).put("choice_id", choices.getJSONObject(k).getLong("choice_id")));
            }
        }
        return chosen;
    }

    /** That creator's app picking as winners of its closed contests everyone who chose that choice. */
    public static void winners(String creator, String choice) throws Exception {
        Store.User user = user(creator);
        Store store = BackendServer.current().store;
        List<Store.Poll> closed = new java.util.ArrayList<>();
        synchronized (store) {
            for (Store.Poll poll : store.polls.values()) if (poll.creatorId == user.id && poll.status.equals("closed")) closed.add(poll);
        }
        for (Store.Poll poll : closed) {
            postAs(user, "sms_log/set_winners/", java.util.Map.of("poll_id", String.valueOf(poll.id), "json_file", new org.json.JSONObject().put("winners", chosen(poll, choice)).toString()));
        }
    }

    /** That moderator's app deciding (approve_and_open or reject) on each poll waiting for moderation. */
    public static void moderate(String moderator, String decision) throws Exception {
        BackendServer server = BackendServer.current();
        Store.User user = user(moderator);
        List<Long> waiting = new java.util.ArrayList<>();
        synchronized (server.store) {
            for (Store.Poll poll : server.store.polls.values()) if (poll.status.equals("pending_approval")) waiting.add(poll.id);
        }
        for (long id : waiting) {
            postAs(user, "sms_log/set_poll_moderation/", java.util.Map.of("poll_id", String.valueOf(id), "decision", decision,
                    "rejection_reason", "Not a question for everyone"));
        }
    }

    /** The owner's app on another phone gives a contact a custom tag: the contact named by the salted hash of its national number, as the app sends it. */
    public static void tag(String owner, String contact, String tag) throws Exception {
        postAs(user(owner), "sms_log/set_contact_information", java.util.Map.of("contact_number", hashOf(contact), "custom_tags", tag));
    }

    private static String hashOf(String contact) throws Exception {
        String national = contact.replaceAll("\\D", "").replaceFirst("^1(?=\\d{10}$)", "");
        return Store.hex(Store.sha256(BackendServer.current().store.salt + national));
    }

    /** A tag (gender, relation_status, ...) that the owner's app sent the server for a contact, or null. */
    public static String flag(String owner, String contact, String key) throws Exception {
        Store store = BackendServer.current().store;
        synchronized (store) {
            java.util.Map<String, String> info = store.userByNumber(owner).contactInfo.get(hashOf(contact));
            return info == null ? null : info.get(key);
        }
    }

    /** The texts of this number's user that its app uploaded for analysis (its message history and each contact's), oldest first. */
    public static List<String> uploaded(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            List<String> texts = new java.util.ArrayList<>();
            for (Store.Rec rec : store.userByNumber(number).records) texts.add(rec.body);
            return texts;
        }
    }

    /** Posts an analysis or poll call as that person's app, which names itself by its encrypted and hashed ids. */
    private static void postAs(Store.User user, String call, java.util.Map<String, String> fields) throws Exception {
        java.util.Map<String, String> form = new java.util.HashMap<>(fields);
        form.put("encrypted_user_id", user.encryptedHash);
        form.put("user_id", user.hashedId);
        post(BackendServer.current(), call, form);
    }

    private static Store.User user(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            return store.userByNumber(number);
        }
    }

    /** The numbers of the members of the group with this name, in the order the server keeps them. */
    public static List<String> group(String name) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            List<String> numbers = new java.util.ArrayList<>();
            Store.Channel channel = group(store, name);
            if (channel != null) for (int id : channel.members) numbers.add(store.userById(id).number);
            return numbers;
        }
    }

    /** The id of the picture of the group with this name (-1: none). */
    public static long groupImage(String name) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            Store.Channel channel = group(store, name);
            return channel == null ? -1 : channel.imageId;
        }
    }

    private static Store.Channel group(Store store, String name) {
        for (Store.Channel channel : store.channels.values()) if (channel.group && channel.name.equals(name)) return channel;
        return null;
    }

    /** The states of the poll chats this number's user asked for, oldest first. */
    public static List<String> discussions(String creator) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            Store.User user = store.userByNumber(creator);
            List<String> states = new java.util.ArrayList<>();
            for (Store.Discussion discussion : store.discussions.values()) {
                if (discussion.creatorId == user.id) states.add(discussion.status + (discussion.awaitingAnswer ? " awaiting answer" : ""));
            }
            return states;
        }
    }

    /** Each poll's state at the server, oldest first (with its title when asked). */
    public static List<String> pollStates() {
        return pollStates(false);
    }

    public static List<String> pollStates(boolean titled) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            List<String> states = new java.util.ArrayList<>();
            for (Store.Poll poll : store.polls.values()) states.add(titled ? poll.title + " " + poll.status : poll.status);
            return states;
        }
    }

    /** Each answer given at the server: who gave it and the text of the choice taken. */
    public static List<String> answers() throws Exception {
        Store store = BackendServer.current().store;
        synchronized (store) {
            List<String> given = new java.util.ArrayList<>();
            for (Store.Poll poll : store.polls.values()) for (Store.Answer answer : poll.answers) {
                String text = answer.text;
                for (int i = 0; i < poll.questions.length(); i++) {
                    org.json.JSONArray choices = poll.questions.getJSONObject(i).getJSONArray("choices");
                    for (int k = 0; k < choices.length(); k++) if (choices.getJSONObject(k).getLong("choice_id") == answer.choiceId) text = choices.getJSONObject(k).getString("choice_text");
                }
                given.add(store.userById(answer.userId).number + " " + text);
            }
            return given;
        }
    }

    /** That number's user's credits at the server. */
    public static double balance(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            return store.balance(store.userByNumber(number));
        }
    }

    /** A feature flag or choice (opted_into_polling, ...) or an own tag (gender, relation_status, ...) that number's user's app sent the server, or null. */
    public static String flag(String number, String key) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            Store.User user = store.userByNumber(number);
            return user.flags.getOrDefault(key, user.info.get(key));
        }
    }

    /** Whether that number's user holds a subscription at the server. */
    public static boolean subscriber(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            return store.userByNumber(number).subscriber;
        }
    }

    /** The feedback texts the server was sent, oldest first. */
    public static List<String> feedback() {
        Store store = BackendServer.current().store;
        synchronized (store) {
            List<String> texts = new java.util.ArrayList<>();
            for (String[] sent : store.feedback) texts.add(sent[1]);
            return texts;
        }
    }

    /** The numbers of the people whose answers were picked as winners, a line each. */
    public static List<String> winners() {
        Store store = BackendServer.current().store;
        synchronized (store) {
            List<String> numbers = new java.util.ArrayList<>();
            for (Store.Poll poll : store.polls.values()) for (Store.Answer answer : poll.answers) if (answer.winner) numbers.add(store.userById(answer.userId).number);
            return numbers;
        }
    }

    /** A poll another user has opened on the server; the address of its page. */
    public static String poll(String title) {
        BackendServer server = BackendServer.current();
        synchronized (server.store) {
            return server.base() + "/smsanalyzeradmin/sms_analyzer/pollingquestionnaire/" + openPoll(title).id;
        }
    }

    /** Adds an open poll with this title (the caller holds the store's lock). */
    private static Store.Poll openPoll(String title) {
        Store store = BackendServer.current().store;
        Store.Poll poll = new Store.Poll();
        poll.id = store.id();
        poll.title = title;
        poll.status = "open";
        store.polls.put(poll.id, poll);
        return poll;
    }

    private static void post(BackendServer server, String call, java.util.Map<String, String> fields) throws Exception {
        StringBuilder form = new StringBuilder();
        fields.forEach((key, value) -> form.append(form.length() == 0 ? "" : "&").append(key).append('=')
                .append(java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8)));
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + server.port() + "/api/" + call).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(form.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (post.getResponseCode() != 200) throw new IllegalStateException("the server refused " + call + ": " + post.getResponseCode());
    }

    /** For each text from this number's user, oldest first, its recipients' states: 0 sent, 1 received, 2 delivered, 3 failed. */
    public static java.util.List<java.util.Collection<Integer>> receipts(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            Store.User user = store.userByNumber(number);
            java.util.List<java.util.Collection<Integer>> receipts = new java.util.ArrayList<>();
            for (Store.Msg message : store.messages.values()) {
                if (user != null && message.senderId == user.id) receipts.add(new java.util.ArrayList<>(message.status.values()));
            }
            return receipts;
        }
    }

    /** The assistant's messages that number's user answered, each its text and the answer. */
    public static List<String> answered(String number) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            List<String> answers = new java.util.ArrayList<>();
            int id = store.userByNumber(number).id;
            for (Store.MeiMsg message : store.meiMessages.values()) {
                if (message.userId == id && message.responded != 0) answers.add(message.text + " " + message.response);
            }
            return answers;
        }
    }

    /** A score (big5_openness, facet_anger, ...) of the personality that number's user edited for themself, or null. */
    public static Double edited(String number, String key) {
        Store store = BackendServer.current().store;
        synchronized (store) {
            org.json.JSONObject personality = store.userByNumber(number).personality.get("");
            return personality == null || !personality.has(key) ? null : personality.optDouble(key);
        }
    }
}
