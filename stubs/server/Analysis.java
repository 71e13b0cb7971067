package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import server.Store.Rec;

/**
 * The analysis the server does on uploaded message text, kept simple: words counted against small
 * word lists (moods, anger, worry, plans, ...), message counts, lengths, questions, emoji, who
 * starts a conversation and how fast the other side answers, per day or over a whole log.
 */
final class Analysis {

    static final long DAY = 86_400_000L, GAP = 6 * 3_600_000L;

    private static Set<String> words(String s) {
        return new HashSet<>(Arrays.asList(s.split(" ")));
    }

    static final Set<String> POSITIVE = words("love loved lovely happy glad great good nice awesome amazing wonderful fun "
            + "excited yay haha lol cool sweet beautiful best thanks thank perfect enjoy enjoyed proud cute laugh smile yes");
    static final Set<String> NEGATIVE = words("sad bad awful terrible hate hated sorry tired upset hurt lonely cry crying miss "
            + "worried afraid scared angry mad annoyed sick pain ugh worst boring stress stressed depressed alone no");
    static final Set<String> ANGER = words("angry mad hate furious annoyed pissed stupid idiot wtf damn shut unfair");
    static final Set<String> WORRY = words("worried worry nervous anxious afraid scared stress stressed panic unsure fear");
    static final Set<String> SOCIAL = words("we us our together friends friend party meet hang dinner everyone guys team");
    static final Set<String> PLANS = words("tomorrow plan plans will schedule later tonight meeting week deadline soon ready");
    static final Set<String> WORK = words("work job office boss project meeting deadline client task study exam class");
    static final Set<String> ARTS = words("music song art paint movie film photo design book read dance draw concert");
    static final Set<String> THANKS = words("thanks thank thx appreciate grateful");
    static final Set<String> SORRY = words("sorry apologize apologies forgive oops");
    static final Set<String> SELF = words("i me my mine myself");
    static final Set<String> YOU = words("you your yours yourself u");

    /** Counts over a set of messages. */
    static final class Stats {
        int messages, texts, words, chars, questions, exclaims, emoji, initiations;
        int pos, neg, anger, worry, social, plans, work, arts, thanks, sorry, self, you;
        final Set<String> vocabulary = new HashSet<>();
        final Set<Long> days = new HashSet<>();
        double responseMinutes;
        int responses;

        double per(int count) {
            return texts == 0 ? 0 : (double) count / texts;
        }

        double perWord(int count) {
            return words == 0 ? 0 : (double) count / words;
        }

        double avgLength() {
            return texts == 0 ? 0 : (double) chars / texts;
        }

        /** -1 (all negative words) to 1 (all positive); 0 without mood words. */
        double mood() {
            return pos + neg == 0 ? 0 : (double) (pos - neg) / (pos + neg);
        }

        /** 1 for instant answers, falling towards 0 as the average answer takes hours. */
        double responseScore() {
            return responses == 0 ? 0 : 1 / (1 + responseMinutes / responses / 60);
        }
    }

    static void addText(Stats s, String body) {
        s.messages++;
        if (body == null) return; // relayed internet messages: counted, not read
        s.texts++;
        s.chars += body.length();
        if (body.contains("?")) s.questions++;
        if (body.contains("!")) s.exclaims++;
        s.emoji += emoji(body);
        for (String w : body.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")) {
            if (w.isEmpty()) continue;
            w = w.replace("'", "");
            s.words++;
            s.vocabulary.add(w);
            if (POSITIVE.contains(w)) s.pos++;
            if (NEGATIVE.contains(w)) s.neg++;
            if (ANGER.contains(w)) s.anger++;
            if (WORRY.contains(w)) s.worry++;
            if (SOCIAL.contains(w)) s.social++;
            if (PLANS.contains(w)) s.plans++;
            if (WORK.contains(w)) s.work++;
            if (ARTS.contains(w)) s.arts++;
            if (THANKS.contains(w)) s.thanks++;
            if (SORRY.contains(w)) s.sorry++;
            if (SELF.contains(w)) s.self++;
            if (YOU.contains(w)) s.you++;
        }
    }

    static int emoji(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (cp >= 0x1F300 && cp <= 0x1FAFF || cp >= 0x2600 && cp <= 0x27BF) n++;
            i += Character.charCount(cp);
        }
        return n;
    }

    /** -1..1 mood of one text, from its mood words and emoji. */
    static double mood(String text) {
        Stats s = new Stats();
        addText(s, text);
        int happy = 0, sad = 0;
        for (int cp : text.codePoints().toArray()) {
            if (cp == 0x1F600 || cp == 0x1F602 || cp == 0x1F60A || cp == 0x1F60D || cp == 0x2764 || cp == 0x1F44D || cp == 0x1F389) happy++;
            if (cp == 0x1F622 || cp == 0x1F62D || cp == 0x1F620 || cp == 0x1F621 || cp == 0x1F44E || cp == 0x1F494) sad++;
        }
        int p = s.pos + happy, n = s.neg + sad;
        return p + n == 0 ? 0 : (double) (p - n) / (p + n);
    }

    /**
     * Sent and received counts for a log sorted by time: initiations (first message to a contact
     * after six quiet hours) and answers (a message after the other side's, with its delay).
     */
    static Stats[] meThem(List<Rec> recs) {
        Stats me = new Stats(), them = new Stats();
        Map<String, Rec> last = new HashMap<>();
        for (Rec r : recs) {
            Stats s = r.sent ? me : them;
            addText(s, r.body);
            s.days.add(r.ts / DAY);
            Rec prev = last.get(r.contact);
            if (prev == null || r.ts - prev.ts > GAP) s.initiations++;
            else if (prev.sent != r.sent) {
                s.responses++;
                s.responseMinutes += (r.ts - prev.ts) / 60000.0;
            }
            last.put(r.contact, r);
        }
        return new Stats[]{me, them};
    }

    static List<Rec> sorted(List<Rec> recs, String contact) {
        List<Rec> list = new ArrayList<>();
        for (Rec r : recs) if (contact == null || contact.equals(r.contact)) list.add(r);
        list.sort((a, b) -> Long.compare(a.ts, b.ts));
        return list;
    }

    /** One record per day with messages (GraphHistoryRecord), oldest first. */
    static JSONArray history(List<Rec> recs) throws Exception {
        TreeMap<Long, List<Rec>> byDay = new TreeMap<>();
        for (Rec r : recs) byDay.computeIfAbsent(r.ts / DAY, k -> new ArrayList<>()).add(r);
        JSONArray out = new JSONArray();
        List<Double> totals = new ArrayList<>();
        for (Map.Entry<Long, List<Rec>> day : byDay.entrySet()) {
            Stats[] s = meThem(day.getValue());
            List<Rec> trailing = new ArrayList<>();
            for (List<Rec> l : byDay.subMap(day.getKey() - 6, true, day.getKey(), true).values()) trailing.addAll(l);
            Stats[] t = meThem(trailing);
            double total = s[0].messages + s[1].messages;
            totals.add(total);
            double avg = 0;
            for (int i = Math.max(0, totals.size() - 7); i < totals.size(); i++) avg += totals.get(i);
            avg /= Math.min(7, totals.size());
            double interest = ((s[1].questions + 1.0) / (s[0].questions + 1.0) + (s[1].avgLength() + 1) / (s[0].avgLength() + 1)) / 2;
            out.put(new JSONObject().put("ts", day.getKey()).put("val", (s[1].messages + 1.0) / (s[0].messages + 1.0))
                    .put("engagement", avg == 0 ? 1 : total / avg).put("interest", interest)
                    .put("daily_initiation_score_me", s[0].initiations).put("daily_initiation_score_them", s[1].initiations)
                    .put("daily_text_count_me", s[0].messages).put("daily_text_count_them", s[1].messages)
                    .put("daily_avg_length_me", round(s[0].avgLength())).put("daily_avg_length_them", round(s[1].avgLength()))
                    .put("trailing_avg_response_score_me", round(t[0].responseScore()))
                    .put("trailing_avg_response_score_them", round(t[1].responseScore()))
                    .put("daily_question_count_me", s[0].questions).put("daily_question_count_them", s[1].questions)
                    .put("daily_emoji_count_me", s[0].emoji).put("daily_emoji_count_them", s[1].emoji));
        }
        return out;
    }

    static double round(double d) {
        return Math.round(d * 1000) / 1000.0;
    }

    private static double sig(double z) {
        return round(1 / (1 + Math.exp(-z)));
    }

    /**
     * The 30 personality facets (0..1) and the five big traits from the writer's texts: each
     * facet leans on the word lists and habits that show it (rates per message or per word).
     */
    static JSONObject personality(Stats s) throws Exception {
        double q = s.per(s.questions), ex = s.per(s.exclaims), em = s.per(s.emoji), len = s.avgLength() / 40;
        double pos = s.perWord(s.pos) * 20, neg = s.perWord(s.neg) * 20, anger = s.perWord(s.anger) * 40, worry = s.perWord(s.worry) * 40;
        double social = s.perWord(s.social) * 20, plans = s.perWord(s.plans) * 20, work = s.perWord(s.work) * 20, arts = s.perWord(s.arts) * 30;
        double thanks = s.perWord(s.thanks) * 40, sorry = s.perWord(s.sorry) * 40, self = s.perWord(s.self) * 10, you = s.perWord(s.you) * 10;
        double diversity = s.words == 0 ? 0 : (double) s.vocabulary.size() / Math.sqrt(s.words) / 5;
        double perDay = s.days.isEmpty() ? 0 : (double) s.messages / s.days.size() / 10;
        JSONObject f = new JSONObject();
        f.put("facet_achievement_striving", sig(work + plans - 1));
        f.put("facet_activity_level", sig(perDay * 2 - 1));
        f.put("facet_adventurousness", sig(diversity + ex - 1.2));
        f.put("facet_altruism", sig(thanks + you - 1));
        f.put("facet_anger", sig(anger * 2 - 1));
        f.put("facet_anxiety", sig(worry * 2 - 1));
        f.put("facet_artistic_interests", sig(arts + em - 1));
        f.put("facet_assertiveness", sig(ex + self - q - 0.5));
        f.put("facet_cautiousness", sig(q * 2 - ex - 0.5));
        f.put("facet_cheerfulness", sig(pos * 2 - neg - 0.5));
        f.put("facet_cooperation", sig(thanks + sorry - anger - 0.3));
        f.put("facet_depression", sig(neg * 2 - pos - 1));
        f.put("facet_dutifulness", sig(plans + sorry - 0.8));
        f.put("facet_emotionality", sig(pos + neg + em - 1));
        f.put("facet_excitement_seeking", sig(ex * 2 + social - 1));
        f.put("facet_friendliness", sig(you + pos + social - 1));
        f.put("facet_gregariousness", sig(social * 2 - 0.8));
        f.put("facet_imagination", sig(diversity + len - 1.5));
        f.put("facet_immoderation", sig(ex + em * 2 - 1));
        f.put("facet_intellect", sig(len + q - 1));
        f.put("facet_liberalism", sig(diversity - plans - 0.5));
        f.put("facet_modesty", sig(thanks - self));
        f.put("facet_morality", sig(sorry + thanks - 0.6));
        f.put("facet_orderliness", sig(plans * 2 - em - 0.5));
        f.put("facet_self_consciousness", sig(sorry + worry - 0.6));
        f.put("facet_self_discipline", sig(work + plans * 2 - 1));
        f.put("facet_self_efficacy", sig(pos + self - worry - 0.6));
        f.put("facet_sympathy", sig(you + sorry + pos - 1));
        f.put("facet_trust", sig(pos + social - anger - 0.6));
        f.put("facet_vulnerability", sig(neg + worry * 2 - 1));
        String[][] big5 = {
                {"big5_openness", "adventurousness artistic_interests emotionality imagination intellect liberalism"},
                {"big5_conscientiousness", "achievement_striving cautiousness dutifulness orderliness self_discipline self_efficacy"},
                {"big5_extraversion", "activity_level assertiveness cheerfulness excitement_seeking friendliness gregariousness"},
                {"big5_agreeableness", "altruism cooperation modesty morality sympathy trust"},
                {"big5_neuroticism", "anger anxiety depression immoderation self_consciousness vulnerability"}};
        for (String[] b : big5) {
            double sum = 0;
            String[] names = b[1].split(" ");
            for (String n : names) sum += f.getDouble("facet_" + n);
            f.put(b[0], round(sum / names.length));
        }
        return f;
    }

    /** A colour for the writer's recent mood (push 212): sunny, calm, fiery or blue. */
    static String colour(Stats s) {
        if (s.perWord(s.anger) > 0.01) return "red";
        double m = s.mood();
        return m > 0.3 ? "yellow" : m < -0.3 ? "blue" : "green";
    }
}
