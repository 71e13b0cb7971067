package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import server.BackendServer.Part;
import server.BackendServer.Req;
import server.BackendServer.Resp;
import server.Store.Answer;
import server.Store.Discussion;
import server.Store.Poll;
import server.Store.User;

/**
 * Polls and surveys of the analysis API (api/sms_log/...): creating (paid from the creator's
 * credits, then moderated), answering (paying the respondent), results computed from the answers
 * and the respondents' tags, winners, the poll chats between a creator and a respondent, and the
 * moderation page. A poll closes when its time runs out or its paid responses are in.
 */
final class PollApi {

    private final BackendServer server;
    private final Store store;

    PollApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    Resp handle(String name, Req r) throws Exception {
        switch (name) {
            case "create_poll": case "set_poll_moderation": case "get_poll_list_for_user": case "get_poll_results":
            case "get_poll_moderation": case "get_poll_tweet": case "set_poll_answers": case "set_winners": case "get_poll":
            case "initiate_poll_follow_on_discussion": case "change_follow_discussion_status":
            case "get_follow_on_discussions_poll_list_for_user": case "charge_for_follow_conversation":
                break;
            default:
                return null;
        }
        User u = server.analysis.who(r);
        if (u == null) return Resp.error("Unknown user");
        for (Poll p : store.polls.values()) refresh(p);
        switch (name) {
            case "create_poll": return create(u, r);
            case "set_poll_moderation": return moderate(u, r);
            case "get_poll_list_for_user": return list(u);
            case "get_poll_results": case "get_poll_moderation": return results(u, r, name.equals("get_poll_moderation"));
            case "get_poll_tweet": return tweet(u, r);
            case "set_poll_answers": return answer(u, r);
            case "set_winners": return winners(u, r);
            case "get_poll": return poll(u, r);
            case "initiate_poll_follow_on_discussion": return initiate(u, r);
            case "change_follow_discussion_status": return changeDiscussion(u, r);
            case "get_follow_on_discussions_poll_list_for_user": return discussions(u);
            default: return charge(u, r);
        }
    }

    boolean isModerator(User u) throws Exception {
        return store.moderators.contains(Store.digits(u.number));
    }

    private static long today() throws Exception {
        return Store.now() / 86_400_000L;
    }

    private void refresh(Poll p) throws Exception {
        if (!"open".equals(p.status)) return;
        boolean timeUp = p.timelengthHours > 0 && Store.now() >= p.opened + p.timelengthHours * 3_600_000L;
        boolean full = p.minimum > 0 && p.respondents.size() >= p.minimum;
        if (!timeUp && !full) return;
        p.status = "closed";
        p.closed = Store.now();
        User creator = store.userById(p.creatorId);
        if (creator == null) return;
        store.notice(creator, "Poll closed", "Your poll \"" + p.title + "\" closed with " + p.respondents.size() + " responses.", p.id);
        store.push(creator, Store.map("type", 206, "poll_id", p.id, "poll_title", p.title, "winner_selected", false, "bid_type", p.bidType));
    }

    private static String json(Req r, String name) throws Exception {
        Part f = r.file(name);
        return f != null ? new String(f.data, StandardCharsets.UTF_8) : r.s(name);
    }

    // ---- Creating and moderating ----

    private Resp create(User u, Req r) throws Exception {
        JSONArray questions;
        try {
            questions = new JSONObject(json(r, "json_file")).getJSONArray("questions");
        } catch (Exception e) {
            return Resp.json(new JSONObject().put("error", "The questions could not be read"));
        }
        if (questions.length() == 0) return Resp.error("A poll needs at least one question");
        Poll p = new Poll();
        p.id = store.id();
        p.creatorId = u.id;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            q.put("question_id", store.id());
            if (!q.has("question_type")) q.put("question_type", "multiple_choice");
            q.remove("part");
            JSONArray choices = q.optJSONArray("choices");
            for (int k = 0; choices != null && k < choices.length(); k++) {
                choices.getJSONObject(k).put("choice_id", store.id()).remove("choice_part");
            }
        }
        p.questions = questions;
        p.title = r.has("questionnaire_title") ? r.s("questionnaire_title") : questions.getJSONObject(0).optString("question_text");
        p.sms = r.b("is_sms_poll");
        p.quiz = r.b("poll_quiz");
        p.campaignType = r.has("campaign_type") ? r.s("campaign_type") : "poll";
        p.minimum = r.i("minimum_responses_required", 0);
        p.creditsPerResponse = r.d("credits_per_response", 0);
        p.bidType = r.has("bid_type") ? r.s("bid_type") : "general";
        p.winnerPool = r.d("winner_pool", 0);
        p.subscriberFree = r.b("is_subscriber_free_daily_poll");
        p.timelengthHours = r.i("poll_timelength", 24);
        for (String k : new String[]{"city", "state", "country", "latitude", "longitude", "search_radius", "min_age", "max_age",
                "gender", "political_party", "education", "employment_status", "race", "marital_status", "parental_status",
                "min_household_income", "max_household_income", "language"}) {
            if (r.has(k)) p.target.put(k, r.s(k));
        }
        for (int i = 1; r.has("interest_" + i); i++) p.target.put("interest_" + i, r.s("interest_" + i));
        double cost = p.creditsPerResponse * p.minimum + p.winnerPool;
        if (p.subscriberFree && u.subscriber && u.lastFreePollDay != today()) {
            cost = 0;
            u.lastFreePollDay = today();
        }
        if (!store.debit(u, cost, "poll " + p.id)) {
            return Resp.error("Not enough credits: this poll costs " + cost + " credits and the balance is " + store.balance(u));
        }
        p.paid = cost;
        p.created = Store.now();
        store.polls.put(p.id, p);
        for (User m : store.users.values()) if (isModerator(m)) store.push(m, Store.map("type", 203, "poll_id", p.id));
        return Resp.json(new JSONObject().put("result", "SUCCESS").put("poll_id", p.id).put("cost", cost));
    }

    private Resp moderate(User u, Req r) throws Exception {
        if (!isModerator(u)) return Resp.error("Only moderators can decide on polls");
        Poll p = store.polls.get(r.l("poll_id", -1));
        if (p == null) return Resp.error("No such poll");
        if (!"pending_approval".equals(p.status) && !(p.test && "open".equals(p.status))) return Resp.error("The poll is " + p.status);
        User creator = store.userById(p.creatorId);
        String decision = r.s("decision");
        if (decision.startsWith("approve_and_open")) {
            p.test = decision.equals("approve_and_open_test");
            p.status = "open";
            p.approved = p.opened = Store.now();
            // An SMS poll's approval (208) also means its texts are being sent.
            if (creator != null) store.push(creator, Store.map("type", p.sms ? 208 : 204, "poll_id", p.id, "poll_title", p.title));
            return Resp.json(new JSONObject().put("result", p.test ? "Poll opened for test devices" : "Poll approved and open"));
        }
        if (decision.equals("reject")) {
            p.status = "rejected";
            p.rejected = Store.now();
            p.rejectionReason = r.s("rejection_reason");
            if (creator != null) {
                if (p.paid > 0) store.credit(creator, p.paid, "refund poll " + p.id);
                store.push(creator, Store.map("type", 205, "poll_id", p.id, "poll_title", p.title, "rejection_reason", p.rejectionReason));
                if (p.paid > 0) store.push(creator, Store.map("type", 207));
            }
            return Resp.json(new JSONObject().put("result", "Poll rejected" + (p.paid > 0 ? ", " + p.paid + " credits refunded" : "")));
        }
        return Resp.error("Unknown decision " + decision);
    }

    // ---- Lists and results ----

    JSONObject pollItem(Poll p, User viewer) throws Exception {
        String role = p.creatorId == viewer.id ? "creator" : p.respondents.contains(viewer.id) ? "respondent"
                : isModerator(viewer) ? "moderator" : "respondent";
        return new JSONObject().put("status", p.status).put("created_date", Store.date(p.created)).put("opened_date", Store.date(p.opened))
                .put("closed_date", Store.date(p.closed)).put("rejected_date", Store.date(p.rejected))
                .put("approved_date", Store.date(p.approved)).put("poll_id", p.id).put("title", p.title)
                .put("description", summary(p)).put("creator_or_respondent", role).put("is_sms_poll", p.sms)
                .put("campaign_type", p.campaignType).put("is_connect_mei_poll", "winner".equals(p.bidType));
    }

    private Resp list(User u) throws Exception {
        JSONArray polls = new JSONArray();
        List<Poll> all = new ArrayList<>(store.polls.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Poll p = all.get(i);
            boolean moderating = isModerator(u) && ("pending_approval".equals(p.status) || p.test);
            if (p.creatorId == u.id || p.respondents.contains(u.id) || moderating) polls.put(pollItem(p, u));
        }
        return Resp.json(new JSONObject().put("polls", polls));
    }

    private List<Answer> answers(Poll p, long questionId) throws Exception {
        List<Answer> list = new ArrayList<>();
        for (Answer a : p.answers) if (a.questionId == questionId) list.add(a);
        return list;
    }

    private JSONObject respondent(Answer a) throws Exception {
        User u = store.userById(a.userId);
        JSONObject j = new JSONObject().put("hashed_user_id", u == null ? "" : u.hashedId).put("answer_id", a.id)
                .put("answer_text", a.text).put("winner", a.winner)
                .put("allow_conversation", u != null && !"false".equals(u.flags.getOrDefault("opted_into_auto_accredit", "true")));
        if (u != null) {
            String[][] keys = {{"age", "age"}, {"gender", "gender"}, {"race", "race"}, {"political_party", "political_party"},
                    {"parental_status", "parental_status"}, {"marital_status", "relation_status"}, {"language", "locale"},
                    {"household_income", "household_income"}, {"employment_status", "employment_status"}, {"education", "education"}};
            for (String[] k : keys) {
                String v = u.info.containsKey(k[1]) ? u.info.get(k[1]) : u.flags.get(k[1]);
                if (v != null) j.put(k[0], v);
            }
        }
        return j;
    }

    /** One question's results: counts and shares per choice, respondents when detailed, free texts; a question with choices is a "choice" one there. */
    JSONObject questionResult(Poll p, JSONObject q, boolean detailed) throws Exception {
        List<Answer> answers = answers(p, q.optLong("question_id"));
        Set<Integer> people = new LinkedHashSet<>();
        for (Answer a : answers) if (!"skipped".equals(a.status)) people.add(a.userId);
        JSONArray choices = new JSONArray();
        JSONArray given = q.optJSONArray("choices");
        int chosen = 0;
        for (Answer a : answers) if (a.choiceId > 0) chosen++;
        for (int k = 0; given != null && k < given.length(); k++) {
            JSONObject c = given.getJSONObject(k);
            int sum = 0;
            boolean winner = false;
            JSONArray respondents = new JSONArray(), texts = new JSONArray();
            for (Answer a : answers) {
                if (a.choiceId != c.optLong("choice_id")) continue;
                sum++;
                winner |= a.winner;
                if (detailed) respondents.put(respondent(a));
                if (!a.text.isEmpty()) texts.put(new JSONObject().put("answer_text", a.text).put("winner", a.winner));
            }
            JSONObject choice = new JSONObject().put("choice_id", c.optLong("choice_id")).put("choice_text", c.optString("choice_text"))
                    .put("choice_order", c.optInt("choice_order", k + 1)).put("sum", sum).put("choiceCount", sum)
                    .put("choicePercent", chosen == 0 ? 0 : Math.round(1000.0 * sum / chosen) / 10.0).put("answer_text", texts)
                    .put("choice_has_picture", c.optBoolean("choice_has_picture")).put("choice_picture_url", c.optString("choice_picture_url"))
                    .put("winner", winner).put("is_correct_quiz_answer", c.optBoolean("is_correct_quiz_answer"));
            if (detailed) choice.put("respondents", respondents);
            choices.put(choice);
        }
        JSONArray texts = new JSONArray();
        for (Answer a : answers) if (a.choiceId <= 0 && !a.text.isEmpty()) texts.put(new JSONObject().put("text", a.text));
        return new JSONObject().put("question_id", q.optLong("question_id")).put("question_text", q.optString("question_text"))
                .put("question_type", choices.length() > 0 ? "choice" : q.optString("question_type", "text"))
                .put("question_has_picture", q.optBoolean("question_has_picture")).put("question_picture_url", q.optString("question_picture_url"))
                .put("question_number_respondents", people.size()).put("choices", choices).put("text_answers", texts);
    }

    private Resp results(User u, Req r, boolean moderation) throws Exception {
        Poll p = store.polls.get(r.l("poll_id", -1));
        if (p == null) return Resp.error("No such poll");
        boolean owner = p.creatorId == u.id || isModerator(u);
        boolean everyone = p.opened > 0 && !p.test && !"campaign".equals(p.campaignType);
        if (moderation ? !owner : !owner && !p.respondents.contains(u.id) && !everyone) return Resp.error("This poll's results are not yours to see");
        int male = 0, female = 0, other = 0, ages = 0;
        double ageSum = 0;
        for (int id : p.respondents) {
            User x = store.userById(id);
            if (x == null) continue;
            String g = x.info.getOrDefault("gender", "").toLowerCase(Locale.ROOT);
            if (g.equals("male")) male++;
            else if (g.equals("female")) female++;
            else if (!g.isEmpty()) other++;
            try {
                ageSum += Double.parseDouble(x.info.getOrDefault("age", ""));
                ages++;
            } catch (NumberFormatException ignored) {
            }
        }
        int n = p.respondents.size();
        JSONArray questions = new JSONArray();
        for (int i = 0; i < p.questions.length(); i++) questions.put(questionResult(p, p.questions.getJSONObject(i), owner));
        JSONObject j = new JSONObject().put("poll_id", p.id).put("title", p.title).put("status", p.status).put("is_sms_poll", p.sms)
                .put("bid_type", p.bidType).put("result_type", owner ? "detailed" : "aggregate").put("winner_rewarded", p.winnerRewarded)
                .put("follower_count", p.sms ? n : 0).put("number_of_respondents", n)
                .put("avg_age_respondents", ages == 0 ? "" : String.valueOf(Math.round(ageSum / ages)))
                .put("number_male_respondents", male).put("number_female_respondents", female).put("number_other_gender_respondents", other)
                .put("percent_male_respondents", pct(male, n)).put("percent_female_respondents", pct(female, n))
                .put("percent_other_gender_respondents", pct(other, n)).put("questions", questions);
        String[][] target = {{"gender", "gender"}, {"household_income", "min_household_income"}, {"race", "race"},
                {"political_party", "political_party"}, {"education", "education"}, {"employment_status", "employment_status"},
                {"min_age", "min_age"}, {"max_age", "max_age"}, {"interest_1", "interest_1"}, {"interest_2", "interest_2"},
                {"interest_3", "interest_3"}, {"interest_4", "interest_4"}};
        for (String[] t : target) if (p.target.containsKey(t[1])) j.put(t[0], p.target.get(t[1]));
        return Resp.json(j);
    }

    private static String pct(int part, int whole) throws Exception {
        return whole == 0 ? "0" : String.valueOf(Math.round(1000.0 * part / whole) / 10.0);
    }

    /** A short text of the results so far, for lists, feeds and the SMS poll's tweet. */
    String summary(Poll p) throws Exception {
        StringBuilder sb = new StringBuilder(p.respondents.size() + " responses");
        for (int i = 0; i < p.questions.length() && i < 2; i++) {
            JSONObject q = questionResult(p, p.questions.getJSONObject(i), false);
            sb.append(". ").append(q.optString("question_text"));
            JSONArray c = q.getJSONArray("choices");
            JSONObject best = null;
            for (int k = 0; k < c.length(); k++) if (best == null || c.getJSONObject(k).getInt("sum") > best.getInt("sum")) best = c.getJSONObject(k);
            if (best != null && best.getInt("sum") > 0) sb.append(" - ").append(best.getString("choice_text")).append(" (")
                    .append(best.get("choicePercent")).append("%)");
        }
        return sb.toString();
    }

    private Resp tweet(User u, Req r) throws Exception {
        Poll p = store.polls.get(r.l("poll_id", -1));
        if (p == null || p.creatorId != u.id && !isModerator(u)) return Resp.error("No such poll of yours");
        String text = p.title + ": " + summary(p) + ". Answer by text to +858" + p.id;
        return Resp.json(new JSONObject().put("tweet", text.length() > 280 ? text.substring(0, 277) + "..." : text));
    }

    // ---- Answering ----

    private Resp answer(User u, Req r) throws Exception {
        Poll p = store.polls.get(r.l("poll_id", -1));
        if (p == null) return Resp.error("No such poll");
        if (!"open".equals(p.status)) return Resp.error("This poll is " + p.status.replace('_', ' '));
        if (p.creatorId == u.id) return Resp.error("You created this poll");
        JSONArray given;
        try {
            given = new JSONObject(json(r, "json_file")).getJSONArray("answers");
        } catch (Exception e) {
            return Resp.error("The answers could not be read");
        }
        p.answers.removeIf(a -> a.userId == u.id);
        for (int i = 0; i < given.length(); i++) {
            JSONObject g = given.getJSONObject(i);
            Answer a = new Answer();
            a.id = store.id();
            a.pollId = p.id;
            a.userId = u.id;
            a.questionId = g.optLong("question_id", -1);
            for (int k = 0; k < p.questions.length() && a.questionId <= 0; k++) {
                JSONObject q = p.questions.getJSONObject(k);
                if (q.optLong("question_order") == g.optLong("answer_order")) a.questionId = q.getLong("question_id");
            }
            a.choiceId = g.optLong("choice_id", -1);
            a.text = g.optString("answer_text", "");
            a.status = g.optString("status", "answered");
            a.ts = Store.now();
            p.answers.add(a);
        }
        boolean first = p.respondents.add(u.id);
        if (first && p.creditsPerResponse > 0) {
            store.credit(u, p.creditsPerResponse, "answered poll " + p.id);
            store.push(u, Store.map("type", 207));
        }
        refresh(p);
        return Resp.json(new JSONObject().put("status", "SUCCESS").put("credits_earned", first ? p.creditsPerResponse : 0)
                .put("balance", store.balance(u)));
    }

    private Resp winners(User u, Req r) throws Exception {
        Poll p = store.polls.get(r.l("poll_id", -1));
        if (p == null || p.creatorId != u.id) return Resp.error("No such poll of yours");
        JSONArray given;
        try {
            given = new JSONObject(json(r, "json_file")).getJSONArray("winners");
        } catch (Exception e) {
            return Resp.error("The winners could not be read");
        }
        Set<Integer> won = new LinkedHashSet<>();
        for (int i = 0; i < given.length(); i++) {
            JSONObject w = given.getJSONObject(i);
            for (Answer a : p.answers) {
                boolean match = w.optLong("answer_id") > 0 ? a.id == w.optLong("answer_id")
                        : a.questionId == w.optLong("question_id") && a.choiceId == w.optLong("choice_id");
                if (match) {
                    a.winner = true;
                    won.add(a.userId);
                }
            }
        }
        if (won.isEmpty()) return Resp.error("No answers match these winners");
        if (!p.winnerRewarded) {
            double share = Math.floor(100 * p.winnerPool / won.size()) / 100;
            for (int id : won) {
                User w = store.userById(id);
                if (w != null && share > 0) store.credit(w, share, "won poll " + p.id);
            }
            p.winnerRewarded = true;
        }
        for (int id : p.respondents) {
            User x = store.userById(id);
            if (x != null) store.push(x, Store.map("type", 206, "poll_id", p.id, "poll_title", p.title,
                    "winner_selected", won.contains(id), "bid_type", p.bidType));
        }
        return Resp.json(new JSONObject().put("result", "SUCCESS").put("winners", won.size()));
    }

    /** The poll asked for, or the next open one the user has not answered, in the form PollView shows. */
    private Resp poll(User u, Req r) throws Exception {
        Poll p = store.polls.get(r.l("poll_id", -1));
        if (p == null) {
            for (Poll x : store.polls.values()) {
                boolean visible = "open".equals(x.status) && (!x.test || isModerator(u));
                if (visible && x.creatorId != u.id && !x.respondents.contains(u.id)) {
                    p = x;
                    break;
                }
            }
        }
        if (p == null) return Resp.error("No poll for you right now");
        JSONArray questions = new JSONArray();
        for (int i = 0; i < p.questions.length(); i++) {
            JSONObject q = p.questions.getJSONObject(i);
            JSONArray choices = new JSONArray();
            JSONArray given = q.optJSONArray("choices");
            for (int k = 0; given != null && k < given.length(); k++) {
                JSONObject c = given.getJSONObject(k);
                choices.put(new JSONObject().put("choice_id", c.optLong("choice_id")).put("choice_text", c.optString("choice_text"))
                        .put("end_poll", c.optBoolean("end_poll")).put("choice_order", c.optLong("choice_order", k + 1))
                        .put("choice_has_picture", c.optBoolean("choice_has_picture")).put("choice_picture_url", c.optString("choice_picture_url"))
                        .put("action_type", c.optString("action_type", "noneAction")).put("action_data", c.optString("action_data")));
            }
            questions.put(new JSONObject().put("question_id", q.optLong("question_id")).put("question_text", q.optString("question_text"))
                    .put("question_type", q.optString("question_type")).put("question_order", q.optLong("question_order", i + 1))
                    .put("question_picture_url", q.optString("question_picture_url")).put("show_choices_only", false)
                    .put("question_has_picture", q.optBoolean("question_has_picture"))
                    .put("parent_question_order", q.optLong("parent_question_order", -1))
                    .put("parent_choice_order", q.optLong("parent_choice_order", -1)).put("choices", choices));
        }
        return Resp.json(new JSONObject().put("poll_id", p.id).put("poll_title", p.title).put("is_in_house_questionnaire", false)
                .put("credits_per_response", String.valueOf(p.creditsPerResponse)).put("questions", questions));
    }

    // ---- Poll chats ----

    private JSONObject discussionItem(Discussion d, User viewer) throws Exception {
        Poll p = store.polls.get(d.pollId);
        User creator = store.userById(d.creatorId), recipient = store.userById(d.recipientId);
        return new JSONObject().put("follow_on_discussion_status", d.status).put("created_date", Store.date(d.created))
                .put("rejected_date", Store.date(d.rejected)).put("ended_date", Store.date(d.ended))
                .put("creator_or_recipient", d.creatorId == viewer.id ? "creator" : "recipient").put("recipient_id", String.valueOf(d.recipientId))
                .put("poll_id", d.pollId).put("poll_title", p == null ? "" : p.title).put("approved_date", Store.date(d.approved))
                .put("recipient_nickname", d.nickname).put("recipient_user_id", recipient == null ? "" : recipient.hashedId)
                .put("creator_user_id", creator == null ? "" : creator.hashedId);
    }

    private Resp initiate(User u, Req r) throws Exception {
        Poll p = store.polls.get(r.l("poll_id", -1));
        if (p == null || p.creatorId != u.id) return Resp.error("No such poll of yours");
        User recipient = store.userByHash(r.s("recipient_user_id"));
        if (recipient == null || !p.respondents.contains(recipient.id)) return Resp.error("This person did not answer the poll");
        for (Discussion d : store.discussions.values()) {
            if (d.pollId == p.id && d.recipientId == recipient.id && !d.status.endsWith("ended_conversation") && !d.status.equals("recipient_declined")) {
                return Resp.json(new JSONObject().put("status", "FAILURE").put("message", "A chat with " + d.nickname + " is already " + d.status.replace('_', ' ')));
            }
        }
        Discussion d = new Discussion();
        d.id = store.id();
        d.pollId = p.id;
        d.creatorId = u.id;
        d.recipientId = recipient.id;
        d.nickname = r.s("recipient_nickname");
        d.created = Store.now();
        store.discussions.put(d.id, d);
        store.push(recipient, Store.map("type", 213, "poll_id", p.id, "poll_title", p.title, "credits_per_message", p.creditsPerResponse));
        return Resp.json(new JSONObject().put("status", "SUCCESS").put("message", "Chat request sent to " + d.nickname));
    }

    private Discussion findDiscussion(User u, Req r, boolean asCreator) throws Exception {
        Discussion found = null;
        User other = store.userByHash(r.s(asCreator ? "recipient_user_id" : "creator_user_id"));
        for (Discussion d : store.discussions.values()) {
            if (r.has("poll_id") && d.pollId != r.l("poll_id", -1)) continue;
            boolean mine = asCreator ? d.creatorId == u.id && (other == null || d.recipientId == other.id)
                    : d.recipientId == u.id && (other == null || d.creatorId == other.id);
            if (mine) found = d;
        }
        return found;
    }

    private Resp changeDiscussion(User u, Req r) throws Exception {
        boolean asCreator = "creator".equals(r.s("creator_or_recipient"));
        Discussion d = findDiscussion(u, r, asCreator);
        if (d == null) return Resp.error("No such poll chat");
        Poll p = store.polls.get(d.pollId);
        User creator = store.userById(d.creatorId), recipient = store.userById(d.recipientId);
        String title = p == null ? "" : p.title, decision = r.s("decision");
        String recipientHash = recipient == null ? "" : recipient.hashedId;
        if (!asCreator && (decision.equals("approve") || decision.equals("reject"))) {
            if (!d.status.equals("pending_recipient_approval")) return Resp.error("The chat is already " + d.status.replace('_', ' '));
            boolean approve = decision.equals("approve");
            d.status = approve ? "active" : "recipient_declined";
            if (approve) d.approved = Store.now();
            else d.rejected = Store.now();
            store.push(creator, Store.map("type", approve ? 214 : 215, "poll_id", d.pollId, "poll_title", title,
                    "recipient_user_id", recipientHash, "recipient_nickname", d.nickname));
            return Resp.json(new JSONObject().put("status", "SUCCESS").put("message", approve ? "Chat started" : "Chat declined"));
        }
        if (decision.equals("end")) {
            d.status = asCreator ? "creator_ended_conversation" : "recipient_ended_conversation";
            d.ended = Store.now();
            if (asCreator) store.push(recipient, Store.map("type", 217, "poll_id", d.pollId, "poll_title", title));
            else store.push(creator, Store.map("type", 216, "poll_id", d.pollId, "poll_title", title,
                    "recipient_user_id", recipientHash, "recipient_nickname", d.nickname));
            return Resp.json(new JSONObject().put("status", "SUCCESS").put("message", "Chat ended"));
        }
        return Resp.error("Unknown decision " + decision);
    }

    private Resp discussions(User u) throws Exception {
        JSONArray list = new JSONArray();
        for (Discussion d : store.discussions.values()) {
            if (d.creatorId == u.id || d.recipientId == u.id) list.put(discussionItem(d, u));
        }
        return Resp.json(new JSONObject().put("polls", list));
    }

    /** A respondent's answer to the creator's message: the creator pays the poll's credits per response. */
    private Resp charge(User u, Req r) throws Exception {
        boolean asCreator = "creator".equals(r.s("creator_or_recipient"));
        Discussion found = null;
        for (Discussion d : store.discussions.values()) {
            if ((asCreator ? d.creatorId : d.recipientId) == u.id && "active".equals(d.status) && d.awaitingAnswer) found = d;
        }
        if (found == null) return Resp.json(new JSONObject().put("status", "SUCCESS").put("charged", 0));
        Poll p = store.polls.get(found.pollId);
        double price = p == null ? 0 : p.creditsPerResponse;
        User creator = store.userById(found.creatorId), recipient = store.userById(found.recipientId);
        if (creator == null || recipient == null) return Resp.error("The other side of this chat is gone");
        if (!store.debit(creator, price, "poll chat " + found.id)) return Resp.error("Not enough credits for this chat");
        store.credit(recipient, price, "poll chat " + found.id);
        found.awaitingAnswer = false;
        store.push(asCreator ? recipient : creator, Store.map("type", 207));
        return Resp.json(new JSONObject().put("status", "SUCCESS").put("charged", price));
    }

    // ---- The moderation page (push 203's link) ----

    Resp page(String id) throws Exception {
        Poll p;
        try {
            p = store.polls.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            p = null;
        }
        if (p == null) return Resp.notFound();
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(BackendServer.xml(p.title)).append("</title><meta property=\"og:title\" content=\"")
                .append(BackendServer.xml(p.title)).append("\"></head><body><h1>").append(BackendServer.xml(p.title))
                .append("</h1><p>Status: ").append(p.status).append(", ").append(p.respondents.size()).append(" responses</p>");
        for (int i = 0; i < p.questions.length(); i++) {
            JSONObject q = questionResult(p, p.questions.getJSONObject(i), false);
            sb.append("<h2>").append(BackendServer.xml(q.getString("question_text"))).append("</h2><ul>");
            JSONArray c = q.getJSONArray("choices");
            for (int k = 0; k < c.length(); k++) {
                sb.append("<li>").append(BackendServer.xml(c.getJSONObject(k).getString("choice_text"))).append(": ")
                        .append(c.getJSONObject(k).getInt("sum")).append("</li>");
            }
            sb.append("</ul>");
        }
        return Resp.of(200, "text/html; charset=utf-8", sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
