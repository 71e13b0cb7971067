/*
 * Shows one page of the welcome carousel, which demonstrates the personality chart using a fixed
 * sample profile. onCreateView binds and styles the views through setupViews, then
 * generateDemoPersonality parses the embedded JSON with extractJsonInfo into two lists of
 * name/score pairs: five big-five scores in traitPairs and thirty facet scores in characterPairs.
 * The big-five scores feed the chart's five trait animations, which are posted on a main-thread
 * Handler 200 ms apart. The five facets furthest from 0.5 choose a low or high text resource
 * through setText. While the carousel scrolls, onScrollOffsetChanged blends the activity's
 * background and indicator colours by the offset.
 */
package com.zenrilor.messaging.ui.welcome;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.personality.PersonalityView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects mContext to be the hosting WelcomeActivity, because onScrollOffsetChanged casts it
 * without checking; mContext and mPager come from BaseWelcomeFragment.
 */
public class WelcomePersonalityFragment extends BaseWelcomeFragment implements BaseWelcomeFragment.WelcomeScrollListener, View.OnClickListener {

    /**
     * Bound by ButterKnife in onCreateView and unbound in onDestroyView, so it is only usable
     * between those two calls.
     */
    @BindView(R.id.pie_chart)
    PersonalityView pieChart;
    /**
     * Holds five facet text views, filled by setupViews from text1 to text5; slot i shows the i-th
     * most pronounced facet after the sort in generateDemoPersonality.
     */
    CATextView[] characterTV;
    CATextView traitMessageText;

    /**
     * Looked up with findViewById rather than bound, so unbinding does not touch it.
     */
    private CATextView mPersonalityDescription;
    ImageView compatibilityButton;
    private Animation viewIn;
    private Unbinder unbinder;
    /**
     * Offset seen by the previous scroll callback; comparing it with the new offset tells whether
     * the offset is shrinking. It starts at 0.
     */
    private float lastOffset;
    private ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();
    /**
     * Tied to the main looper, so every posted chart step runs on the UI thread; onDestroyView
     * removes whatever is still pending.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    @BindView(R.id.personality_title)
    CATextView mPersonalityTitle;

    /**
     * Filled in big5TraitNames order, so index 0 is agreeableness and index 4 is openness;
     * generateDemoPersonality reads these fixed indices when starting the chart traits.
     */
    private List<Pair<String, Double>> traitPairs = new ArrayList<>();
    /**
     * Pairs a facet's display text with its score; generateDemoPersonality sorts it in place.
     */
    private List<Pair<String, Double>> characterPairs = new ArrayList<>();
    /**
     * JSON keys that run parallel to characterTexts; both arrays have thirty entries, and entry i
     * of one must describe the same facet as entry i of the other.
     */
    private String[] characterNames = {"facet_achievement_striving", "facet_activity_level", "facet_adventurousness", "facet_altruism", "facet_anger"
            , "facet_anxiety", "facet_artistic_interests", "facet_assertiveness", "facet_cautiousness"
            , "facet_cheerfulness", "facet_cooperation", "facet_depression", "facet_dutifulness"
            , "facet_emotionality", "facet_excitement_seeking", "facet_friendliness", "facet_gregariousness"
            , "facet_imagination", "facet_immoderation", "facet_intellect", "facet_liberalism"
            , "facet_modesty", "facet_morality", "facet_orderliness", "facet_self_consciousness", "facet_self_discipline"
            , "facet_self_efficacy", "facet_sympathy", "facet_trust", "facet_vulnerability"};

    /**
     * These strings become the pair names and are the case labels in setText, so changing one
     * needs the matching case changed too.
     */
    private String[] characterTexts = {"Achievement Striving", "Activity Level", "Adventurousness", "Altruism", "Anger"
            , "Anxiety", "Artistic Interests", "Assertiveness", "Cautiousness"
            , "Cheerfulness", "Cooperation", "Depression", "Dutifulness"
            , "Emotionality", "Excitement Seeking", "Friendliness", "Gregariousness"
            , "Imagination", "Immoderation", "Intellect", "Liberalism"
            , "Modesty", "Morality", "Orderliness", "Self Consciousness", "Self Discipline"
            , "Self Efficacy", "Sympathy", "Trust", "Vulnerability"};

    /**
     * Order here fixes the index of each score in traitPairs.
     */
    private String[] big5TraitNames = {"big5_agreeableness", "big5_conscientiousness", "big5_extraversion", "big5_neuroticism", "big5_openness"};
    /**
     * Gates all chart animation and facet text in generateDemoPersonality; only the initializer
     * assigns it here.
     */
    boolean jsonError = false;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every pending post, so the chart steps scheduled up to 1200 ms
        // ahead cannot run against views that unbind is about to release.
        mHandler.removeCallbacksAndMessages(null);
        unbinder.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome_personality, container, false);
        // Must run first, since pieChart and mPersonalityTitle are bound fields and stay null
        // until this call.
        unbinder = ButterKnife.bind(this, v);
        mPersonalityDescription = v.findViewById(R.id.welcome_personality_description);
        mPersonalityTitle.setTextSize(35);
        mPersonalityTitle.setSelected(true);   //Set marquee
        mPersonalityDescription.setTextSize(18);
        // Has to come before generateDemoPersonality, which uses compatibilityButton and
        // characterTV created here.
        setupViews(v);
        generateDemoPersonality();
        return v;
    }

    /**
     * Loads the sample profile, shows and animates the compatibility button, fades the chart in,
     * and schedules the trait animations. When jsonError is false, it also fills the five facet
     * text views.
     */
    private void generateDemoPersonality() {
        // The outer key is unquoted, which the org.json parser accepts. Of this sample only the
        // inner personality object is read; the consumption, needs, values and labels sections are
        // ignored.
        String demoJson = "{personality:{\"consumption_preference\":{\"consumption_preferences_automobile_ownership_cost\":0,\"consumption_preferences_automobile_safety\":0,\"consumption_preferences_books_autobiographies\":0,\"consumption_preferences_books_entertainment_magazines\":0,\"consumption_preferences_books_financial_investing\":0,\"consumption_preferences_books_non_fiction\":0,\"consumption_preferences_clothes_comfort\":0,\"consumption_preferences_clothes_quality\":0,\"consumption_preferences_clothes_style\":0,\"consumption_preferences_concerned_environment\":0,\"consumption_preferences_credit_card_payment\":0,\"consumption_preferences_eat_out\":0,\"consumption_preferences_gym_membership\":0,\"consumption_preferences_influence_brand_name\":0,\"consumption_preferences_influence_family_members\":0,\"consumption_preferences_influence_online_ads\":0,\"consumption_preferences_influence_social_media\":0,\"consumption_preferences_influence_utility\":0,\"consumption_preferences_movie_action\":0,\"consumption_preferences_movie_adventure\":0,\"consumption_preferences_movie_documentary\":0,\"consumption_preferences_movie_drama\":0,\"consumption_preferences_movie_historical\":0,\"consumption_preferences_movie_horror\":0,\"consumption_preferences_movie_musical\":0,\"consumption_preferences_movie_romance\":0,\"consumption_preferences_movie_science_fiction\":0,\"consumption_preferences_movie_war\":0,\"consumption_preferences_music_classical\":0,\"consumption_preferences_music_country\":0,\"consumption_preferences_music_hip_hop\":0,\"consumption_preferences_music_latin\":0,\"consumption_preferences_music_live_event\":0,\"consumption_preferences_music_playing\":0,\"consumption_preferences_music_r_b\":0,\"consumption_preferences_music_rap\":0,\"consumption_preferences_music_rock\":0,\"consumption_preferences_outdoor\":0,\"consumption_preferences_read_frequency\":0,\"consumption_preferences_spur_of_moment\":0,\"consumption_preferences_start_business\":0,\"consumption_preferences_volunteer\":0},\"labels\":{\"personality\":{\"facet_achievement_striving\":[\"comfortable with how things are\",\"driven\"],\"facet_activity_level\":[\"laid-back\",\"energetic\"],\"facet_adventurousness\":[\"cautious\",\"adventurous\"],\"facet_altruism\":[\"inwardly-focused\",\"selfless\"],\"facet_anger\":[\"mild-tempered\",\"quick-tempered\"],\"facet_anxiety\":[\"self-assured\",\"prone to worry\"],\"facet_artistic_interests\":[\"practical\",\"artistic\"],\"facet_assertiveness\":[\"reserved\",\"assertive\"],\"facet_cautiousness\":[\"action oriented\",\"cautious\"],\"facet_cheerfulness\":[\"serious\",\"cheerful\"],\"facet_cooperation\":[\"comfortable with confrontation\",\"accommodating\"],\"facet_depression\":[\"content\",\"prone to depression\"],\"facet_dutifulness\":[\"free-spirited\",\"dependable\"],\"facet_emotionality\":[\"emotionally restrained\",\"emotionally attuned\"],\"facet_excitement_seeking\":[\"calm-seeking\",\"thrill-seeking\"],\"facet_friendliness\":[\"private\",\"outgoing\"],\"facet_gregariousness\":[\"independent\",\"sociable\"],\"facet_imagination\":[\"grounded in reality\",\"imaginative\"],\"facet_immoderation\":[\"self-controlled\",\"ok with showing strong desires\"],\"facet_intellect\":[\"concrete\",\"philosophical\"],\"facet_liberalism\":[\"respectful of authority\",\"authority-challenging\"],\"facet_modesty\":[\"self-assured\",\"humble\"],\"facet_morality\":[\"self-determined\",\"concerned with doing the right thing\"],\"facet_orderliness\":[\"spontaneous\",\"organized\"],\"facet_self_consciousness\":[\"confident\",\"self-conscious\"],\"facet_self_discipline\":[\"flighty\",\"willing to commit to things\"],\"facet_self_efficacy\":[\"self-doubting\",\"confident\"],\"facet_sympathy\":[\"self-reliant\",\"empathetic\"],\"facet_trust\":[\"cautious of others\",\"trusting of others\"],\"facet_vulnerability\":[\"calm under pressure\",\"easily stressed\"]}},\"needs\":{\"need_challenge\":0,\"need_closeness\":0,\"need_curiosity\":0,\"need_excitement\":0,\"need_harmony\":0,\"need_ideal\":0,\"need_liberty\":0,\"need_love\":0,\"need_practicality\":0,\"need_self_expression\":0,\"need_stability\":0,\"need_structure\":0},\"personality\":{\"big5_agreeableness\":0.0254805096101922,\"big5_conscientiousness\":0.233744674893498,\"big5_extraversion\":0.424528490569811,\"big5_neuroticism\":0.49154983099662,\"big5_openness\":0.611252225044501,\"facet_achievement_striving\":0.362607252145043,\"facet_activity_level\":0.754855097101942,\"facet_adventurousness\":0.47004940098802,\"facet_altruism\":0.105682113642273,\"facet_anger\":0.918478369567391,\"facet_anxiety\":0.736834736694734,\"facet_artistic_interests\":0.276785535710714,\"facet_assertiveness\":0.690693813876277,\"facet_cautiousness\":0.26512530250605,\"facet_cheerfulness\":0.0619612392247845,\"facet_cooperation\":0.0616412328246565,\"facet_depression\":0.643652873057461,\"facet_dutifulness\":0.173823476469529,\"facet_emotionality\":0.132422648452969,\"facet_excitement_seeking\":0.781435628712574,\"facet_friendliness\":0.352327046540931,\"facet_gregariousness\":0.465729314586292,\"facet_imagination\":0.858737174743495,\"facet_immoderation\":0.648512970259405,\"facet_intellect\":0.769895397907958,\"facet_liberalism\":0.875437508750175,\"facet_modesty\":0.0179203584071681,\"facet_morality\":0.0302606052121042,\"facet_orderliness\":0.426128522570451,\"facet_self_consciousness\":0.71797435948719,\"facet_self_discipline\":0.24872497449949,\"facet_self_efficacy\":0.79627592551851,\"facet_sympathy\":0.181063621272425,\"facet_trust\":0.683393667873358,\"facet_vulnerability\":0.532190643812876},\"values\":{\"value_conservation\":0,\"value_hedonism\":0,\"value_openness_to_change\":0,\"value_self_enhancement\":0,\"value_self_transcendence\":0}}}";
        // Fills traitPairs and characterPairs. On a parse failure it puts five zero-valued pairs
        // at indices 0 to 4 instead, so the index reads below still find entries.
        extractJsonInfo(demoJson);
        pieChart.setContactInitials("CS");
        compatibilityButton.setVisibility(View.VISIBLE);
        // The scale animation makes the newly visible button pop in.
        Animation pop = AnimationUtils.loadAnimation(mContext, R.anim.scale);
        compatibilityButton.setAnimation(pop);
        compatibilityButton.animate();
        // Fades the chart from fully transparent to opaque over 2000 ms, while the ball and trait
        // animations run on their own timing.
        viewIn = new AlphaAnimation(0.0f, 1.0f);
        viewIn.setDuration(2000);
        pieChart.startAnimation(viewIn);
        pieChart.startBallAnimation();
        // Each trait sweep lasts 1000 ms, so with 200 ms gaps between starts the sweeps overlap.
        pieChart.setTraitAnimationTime(1000);
        pieChart.setListener(new PersonalityView.MyEventListener() {
            @Override
            public void onTrait1Touched() {

            }

            @Override
            public void onTrait2Touched() {

            }

            @Override
            public void onTrait3Touched() {

            }

            @Override
            public void onTrait4Touched() {

            }

            @Override
            public void onTrait5Touched() {

            }

        });
        pieChart.setTraitAnimationInterpolator(new DecelerateInterpolator());
        if (!jsonError) {

            // Starts the chart at 200 ms, and each later step begins 200 ms after the one before.
            // Each runnable reads traitPairs when it fires, not when it is posted.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pieChart.start();
                }
            }, 200);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Index 4 is openness, which is 0.611 in the sample, so the first trait shows
                    // openness.
                    pieChart.startTrait1(traitPairs.get(4).second);
                }
            }, 400);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Index 3 is neuroticism, 0.4915 in the sample.
                    pieChart.startTrait2(traitPairs.get(3).second);
                }
            }, 600);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Index 2 is extraversion, 0.4245 in the sample.
                    pieChart.startTrait3(traitPairs.get(2).second);
                }
            }, 800);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Index 0 is agreeableness, 0.0255 in the sample, so this sweep is the
                    // shortest.
                    pieChart.startTrait4(traitPairs.get(0).second);
                }
            }, 1000);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Index 1 is conscientiousness, 0.2337 in the sample.
                    pieChart.startTrait5(traitPairs.get(1).second);
                }
            }, 1200);


            // Most pronounced facets first, measured by distance from the middle
            Collections.sort(characterPairs, new Comparator<Pair<String, Double>>() {
                @Override
                public int compare(Pair<String, Double> o1, Pair<String, Double> o2) {
                    // Folds each score onto 0.5 to 1, so a low score ranks as strongly as a high
                    // one: modesty 0.0179 becomes 0.982 and outranks anger at 0.918.
                    double firstDouble = (o1.second < 0.5) ? (1 - o1.second) : o1.second;
                    double secondDouble = (o2.second < 0.5) ? (1 - o2.second) : o2.second;
                    // Arguments are swapped to sort largest first. With the sample, the top five
                    // are modesty 0.982, morality 0.970, cooperation 0.9384, cheerfulness 0.9380
                    // and anger 0.918.
                    return Double.compare(secondDouble, firstDouble);
                }
            });


            // Requires at least five entries because all five characterTV slots are filled; after
            // a parse failure characterPairs can hold fewer, and then the slots keep their layout
            // text.
            if (characterPairs.size() > 4) {
                for (int i = 0; i < 5; i++) {
                    setText(characterTV[i], characterPairs.get(i).first, characterPairs.get(i).second);
                }

            }
        }
    }

    /**
     * Picks the low or high string resource for a facet's display text. Values up to and including
     * 0.5 take the low string, and anything above takes the high one. A trait with no matching
     * case leaves the view's text unchanged.
     */
    private void setText(TextView tv, String trait, double value) {

        switch (trait) {

            // In the sample, Achievement Striving is 0.3626, so the low string would be chosen,
            // but this facet is not among the five shown.
            case "Achievement Striving":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_achievement_striving_l));
                } else {
                    tv.setText(getString(R.string.conscientiousness_achievement_striving_h));
                }
                break;

            case "Activity Level":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_activity_level_l));
                } else {
                    tv.setText(getString(R.string.extraversion_activity_level_h));
                }
                break;
            case "Adventurousness":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.openness_adventurousness_l));
                } else {
                    tv.setText(getString(R.string.openness_adventurousness_h));
                }
                break;
            case "Altruism":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_altruism_l));
                } else {
                    tv.setText(getString(R.string.agreeableness_altruism_h));
                }
                break;
            // Sample anger is 0.918, which is above 0.5, so the fifth slot shows the high anger
            // string.
            case "Anger":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.emotional_anger_l));
                } else {
                    tv.setText(getString(R.string.emotional_anger_h));
                }
                break;
            case "Anxiety":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.emotional_anxiety_l));
                } else {
                    tv.setText(getString(R.string.emotional_anxiety_h));
                }
                break;
            case "Artistic Interests":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.openness_artistic_interests_l));
                } else {
                    tv.setText(getString(R.string.openness_artistic_interests_h));
                }
                break;
            case "Assertiveness":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_assertiveness_l));
                } else {
                    tv.setText(getString(R.string.extraversion_assertiveness_h));
                }
                break;
            case "Cautiousness":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_cautiousness_l));
                } else {
                    tv.setText(getString(R.string.conscientiousness_cautiousness_h));
                }
                break;
            case "Cheerfulness":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_cheerfulness_l));
                } else {
                    tv.setText(getString(R.string.extraversion_cheerfulness_h));
                }
                break;
            // Sample cooperation is 0.0616, so the third slot gets the low string.
            case "Cooperation":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_cooperation_l));
                } else {
                    tv.setText(getString(R.string.agreeableness_cooperation_h));
                }
                break;
            case "Depression":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.emotional_depression_l));
                } else {
                    tv.setText(getString(R.string.emotional_depression_h));
                }
                break;
            case "Dutifulness":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_dutifulness_l));
                } else {
                    tv.setText(getString(R.string.conscientiousness_dutifulness_h));
                }
                break;
            case "Emotionality":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.openness_emotionality_l));
                } else {
                    tv.setText(getString(R.string.openness_emotionality_h));
                }
                break;
            case "Excitement Seeking":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_excitement_seeking_l));
                } else {
                    tv.setText(getString(R.string.extraversion_excitement_seeking_h));
                }
                break;
            case "Friendliness":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_friendliness_l));
                } else {
                    tv.setText(getString(R.string.extraversion_friendliness_h));
                }
                break;
            case "Gregariousness":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.extraversion_gregariousness_l));
                } else {
                    tv.setText(getString(R.string.extraversion_gregariousness_h));
                }
                break;
            case "Imagination":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.openness_imagination_l));
                } else {
                    tv.setText(getString(R.string.openness_imagination_h));
                }
                break;
            case "Immoderation":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.emotional_immoderation_l));
                } else {
                    tv.setText(getString(R.string.emotional_immoderation_h));
                }
                break;
            case "Intellect":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.openness_intellect_l));
                } else {
                    tv.setText(getString(R.string.openness_intellect_h));
                }
                break;
            case "Liberalism":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.openness_liberalism_l));
                } else {
                    tv.setText(getString(R.string.openness_liberalism_h));
                }
                break;
            // Sample modesty is 0.0179, which is at most 0.5, so the first slot shows the low
            // modesty string.
            case "Modesty":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_modesty_l));
                } else {
                    tv.setText(getString(R.string.agreeableness_modesty_h));
                }
                break;
            // Sample morality is 0.0303, so the second slot shows the low string.
            case "Morality":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_morality_l));
                } else {
                    tv.setText(getString(R.string.agreeableness_morality_h));
                }
                break;
            case "Orderliness":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_orderliness_l));
                } else {
                    tv.setText(getString(R.string.conscientiousness_orderliness_h));
                }
                break;
            case "Self Consciousness":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.emotional_self_consciousness_l));
                } else {
                    tv.setText(getString(R.string.emotional_self_consciousness_h));
                }
                break;
            case "Self Discipline":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_self_discipline_l));
                } else {
                    tv.setText(getString(R.string.conscientiousness_self_discipline_h));
                }
                break;
            case "Self Efficacy":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.conscientiousness_self_efficacy_l));
                } else {
                    tv.setText(getString(R.string.conscientiousness_self_efficacy_h));
                }
                break;
            case "Sympathy":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_sympathy_l));
                } else {
                    tv.setText(getString(R.string.agreeableness_sympathy_h));
                }
                break;
            case "Trust":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.agreeableness_trust_l));
                } else {
                    tv.setText(getString(R.string.agreeableness_trust_h));
                }
                break;
            case "Vulnerability":
                if (value <= 0.5) {
                    tv.setText(getString(R.string.emotional_vulnerability_l));
                } else {
                    tv.setText(getString(R.string.emotional_vulnerability_h));
                }
                break;
        }
    }

    /**
     * Collects the five facet views, the message text and the compatibility button, and tints each
     * with the current theme colour.
     */
    private void setupViews(View v) {
        ButterKnife.bind(mContext);
        characterTV = new CATextView[5];
        characterTV[0] = (CATextView) v.findViewById(R.id.text1);
        characterTV[0].setTextColor(ThemeManager.getColor());
        // A radius of 10 with zero x and y offset draws an even glow around the text in the theme
        // colour instead of a drop shadow.
        characterTV[0].setShadowLayer(10, 0, 0, ThemeManager.getColor());
        characterTV[1] = (CATextView) v.findViewById(R.id.text2);
        characterTV[1].setTextColor(ThemeManager.getColor());
        characterTV[1].setShadowLayer(10, 0, 0, ThemeManager.getColor());
        characterTV[2] = (CATextView) v.findViewById(R.id.text3);
        characterTV[2].setTextColor(ThemeManager.getColor());
        characterTV[2].setShadowLayer(10, 0, 0, ThemeManager.getColor());
        characterTV[3] = (CATextView) v.findViewById(R.id.text4);
        characterTV[3].setTextColor(ThemeManager.getColor());
        characterTV[3].setShadowLayer(10, 0, 0, ThemeManager.getColor());
        characterTV[4] = (CATextView) v.findViewById(R.id.text5);
        characterTV[4].setTextColor(ThemeManager.getColor());
        characterTV[4].setShadowLayer(10, 0, 0, ThemeManager.getColor());
        traitMessageText = v.findViewById(R.id.text);
        traitMessageText.setTextColor(ThemeManager.getColor());
        // Uses a lightened theme colour for the glow, so it stays visible against text drawn in
        // the plain theme colour.
        traitMessageText.setShadowLayer(10, 0, 0, ColorUtils.lighten(ThemeManager.getColor()));
        compatibilityButton = v.findViewById(R.id.compatibilityButton);
        // SRC_ATOP paints the theme colour only where the drawable already has pixels, so the icon
        // keeps its shape and transparency but takes the theme colour.
        compatibilityButton.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Blends the activity colours only in two cases: moving right while the offset shrinks, or not
     * moving right while the offset grows or stays the same. In every other case it just records
     * the offset.
     */
    @Override
    public void onScrollOffsetChanged(WelcomeActivity activity, float offset) {
        Log.d("CarouselPersonalityFragment", "offset: " + offset);
        Log.d("CarouselPersonalityFragment", "mPager: " + mPager.getCurrentItem());
        Log.d("CarouselPersonalityFragment", "moving to: " + ((WelcomeActivity) mContext).movingRight);
        // True when the offset dropped since the last callback; an equal offset counts as false.
        boolean currentOffset = lastOffset > offset ? true : false;

        if (((WelcomeActivity) mContext).movingRight && currentOffset) {
            Log.d("CarouselPersonalityFragment", "Derecha entrando");
            /*
             * Blend the background and indicator colors by the scroll offset
             */
            int lastColor = (Integer) mArgbEvaluator.evaluate(Math.abs(offset), ThemeManager.getBackgroundColor(), ThemeManager
                    .getColor());
            // Runs opposite to the background blend: at offset 0.25 the background is 25% of the
            // way from the theme background to the theme colour, while the indicators are 75% of
            // the way from white to the theme colour.
            int currentColor = (Integer) mArgbEvaluator.evaluate(1 - Math.abs(offset), Color.WHITE, ThemeManager.getColor());
            // Math.abs lets a negative offset blend by the same amount as a positive one.
            activity.setColorBackground(lastColor);
            activity.tintIndicators(currentColor);
        } else if (!((WelcomeActivity) mContext).movingRight && !currentOffset) {
            Log.d("CarouselPersonalityFragment", "Izquierda saliendo");
            /*
             * Blend the background and indicator colors by the scroll offset
             */
            int lastColor = (Integer) mArgbEvaluator.evaluate(Math.abs(offset), ThemeManager.getBackgroundColor(), ThemeManager
                    .getColor());
            // Uses the same formulas as the right-moving branch, so a given offset gives the same
            // colours whichever way the page is entered.
            int currentColor = (Integer) mArgbEvaluator.evaluate(1 - Math.abs(offset), Color.WHITE, ThemeManager.getColor());
            activity.setColorBackground(lastColor);
            activity.tintIndicators(currentColor);
        }
        // Updated on every call, whichever branch ran, so the next direction test compares against
        // the most recent offset.
        lastOffset = offset;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Starts a fresh list, so the next extractJsonInfo call does not add another thirty
        // entries on top of the old ones before sorting.
        characterPairs = new ArrayList<>();
    }

    /**
     * Parses a profile and appends its scores to traitPairs and characterPairs. A null string is
     * turned into a JSONException so that it takes the same recovery path as malformed JSON.
     */
    private void extractJsonInfo(String json) {
        try {

            if (json != null) {
                JSONObject jsonObj = new JSONObject(json);
                // Scores sit two levels deep: an outer personality object wraps an inner
                // personality object that holds the numbers.
                JSONObject personality = jsonObj.getJSONObject("personality").getJSONObject("personality");

                for (String trait : big5TraitNames) {
                    // getDouble throws JSONException when a key is missing or not numeric, which
                    // jumps to the catch block with the list partly filled.
                    traitPairs.add(new Pair<String, Double>(trait, personality.getDouble(trait)));
                }

                for (int i = 0; i < characterNames.length; i++) {
                    String characterName = characterNames[i];
                    // Stores the display text, not the JSON key, because setText switches on the
                    // display text.
                    characterPairs.add(new Pair<String, Double>(characterTexts[i], personality.getDouble(characterName)));
                }
            } else
                throw new JSONException("");

        } catch (JSONException e) {

            // Inserting at indices 0 to 4 puts these zero-valued pairs ahead of any pairs added
            // before the failure, so the fixed indices read by generateDemoPersonality resolve to
            // them.
            traitPairs.add(0, new Pair("", 0.0));
            traitPairs.add(1, new Pair("", 0.0));
            traitPairs.add(2, new Pair("", 0.0));
            traitPairs.add(3, new Pair("", 0.0));
            traitPairs.add(4, new Pair("", 0.0));
            // Tells the user that the personality could not be read; the stack trace goes to the
            // log.
            Toast.makeText(mContext, getString(R.string.main_screen_retrieve_error), Toast.LENGTH_LONG)
                    .show();
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
    }
}
