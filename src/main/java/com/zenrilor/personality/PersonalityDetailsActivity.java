package com.zenrilor.personality;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.CATextView;

import org.json.JSONObject;

/**
 * One trait of a personality in detail: its score and, for each of its six facets, the score and
 * the sentence that describes a high or a low score. The trait is the "traitId" extra (0 openness,
 * 1 emotional range, 2 extraversion, 3 agreeableness, 4 conscientiousness), the personality comes
 * in the same extras as PersonalityActivity's. The edit button opens the editor on this trait;
 * after an edit the screen shows the new scores and passes the editor's result back.
 */
public class PersonalityDetailsActivity extends CACompatActivity {

    /**
     * The facets of each trait, in the order of PersonalityActivity.TRAIT_KEYS.
     */
    private static final String[][] FACET_KEYS = {
            {"facet_adventurousness", "facet_artistic_interests", "facet_emotionality", "facet_imagination", "facet_intellect", "facet_liberalism"},
            {"facet_anger", "facet_anxiety", "facet_depression", "facet_immoderation", "facet_self_consciousness", "facet_vulnerability"},
            {"facet_activity_level", "facet_assertiveness", "facet_cheerfulness", "facet_excitement_seeking", "facet_friendliness", "facet_gregariousness"},
            {"facet_altruism", "facet_cooperation", "facet_modesty", "facet_morality", "facet_sympathy", "facet_trust"},
            {"facet_achievement_striving", "facet_cautiousness", "facet_dutifulness", "facet_orderliness", "facet_self_discipline", "facet_self_efficacy"}
    };

    /**
     * The sentence for a facet scored above one half, index for index with FACET_KEYS.
     */
    private static final int[][] FACET_HIGH_TEXTS = {
            {R.string.openness_adventurousness_h, R.string.openness_artistic_interests_h, R.string.openness_emotionality_h, R.string.openness_imagination_h, R.string.openness_intellect_h, R.string.openness_liberalism_h},
            {R.string.emotional_anger_h, R.string.emotional_anxiety_h, R.string.emotional_depression_h, R.string.emotional_immoderation_h, R.string.emotional_self_consciousness_h, R.string.emotional_vulnerability_h},
            {R.string.extraversion_activity_level_h, R.string.extraversion_assertiveness_h, R.string.extraversion_cheerfulness_h, R.string.extraversion_excitement_seeking_h, R.string.extraversion_friendliness_h, R.string.extraversion_gregariousness_h},
            {R.string.agreeableness_altruism_h, R.string.agreeableness_cooperation_h, R.string.agreeableness_modesty_h, R.string.agreeableness_morality_h, R.string.agreeableness_sympathy_h, R.string.agreeableness_trust_h},
            {R.string.conscientiousness_achievement_striving_h, R.string.conscientiousness_cautiousness_h, R.string.conscientiousness_dutifulness_h, R.string.conscientiousness_orderliness_h, R.string.conscientiousness_self_discipline_h, R.string.conscientiousness_self_efficacy_h}
    };

    /**
     * The sentence for a facet scored at or below one half.
     */
    private static final int[][] FACET_LOW_TEXTS = {
            {R.string.openness_adventurousness_l, R.string.openness_artistic_interests_l, R.string.openness_emotionality_l, R.string.openness_imagination_l, R.string.openness_intellect_l, R.string.openness_liberalism_l},
            {R.string.emotional_anger_l, R.string.emotional_anxiety_l, R.string.emotional_depression_l, R.string.emotional_immoderation_l, R.string.emotional_self_consciousness_l, R.string.emotional_vulnerability_l},
            {R.string.extraversion_activity_level_l, R.string.extraversion_assertiveness_l, R.string.extraversion_cheerfulness_l, R.string.extraversion_excitement_seeking_l, R.string.extraversion_friendliness_l, R.string.extraversion_gregariousness_l},
            {R.string.agreeableness_altruism_l, R.string.agreeableness_cooperation_l, R.string.agreeableness_modesty_l, R.string.agreeableness_morality_l, R.string.agreeableness_sympathy_l, R.string.agreeableness_trust_l},
            {R.string.conscientiousness_achievement_striving_l, R.string.conscientiousness_cautiousness_l, R.string.conscientiousness_dutifulness_l, R.string.conscientiousness_orderliness_l, R.string.conscientiousness_self_discipline_l, R.string.conscientiousness_self_efficacy_l}
    };

    private static final int[] TRAIT_TITLES = {R.string.openness_title, R.string.emotional_title,
            R.string.extraversion_title, R.string.agreeableness_title, R.string.conscientiousness_title};

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_title)
    CATextView title;
    @BindView(R.id.root)
    View mRoot;

    private int mTraitId;
    private boolean mIsFriendsData;
    private String mPersonalityData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personality_details);
        mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());
        showBackButton(true);

        Intent intent = getIntent();
        // An id outside 0..4 falls back to the first trait.
        mTraitId = intent.getIntExtra("traitId", 0);
        if (mTraitId < 0 || mTraitId >= TRAIT_TITLES.length) {
            mTraitId = 0;
        }
        mIsFriendsData = intent.getBooleanExtra("isFriendsData", false);
        mPersonalityData = intent.getStringExtra(mIsFriendsData ? "friendsData" : "myData");
        setTitle(TRAIT_TITLES[mTraitId]);

        findViewById(R.id.edit_button).setOnClickListener(v -> openEditor());
        bind();
    }

    private void bind() {
        JSONObject traits = PersonalityActivity.traitsOf(mPersonalityData);
        CATextView traitScore = findViewById(R.id.trait_score);
        LinearLayout facets = findViewById(R.id.facets_container);
        facets.removeAllViews();
        if (traits == null) {
            traitScore.setText(R.string.unexpected_error);
            return;
        }
        traitScore.setText(percent(traits.optDouble(PersonalityActivity.TRAIT_KEYS[mTraitId], 0)));
        traitScore.setTextColor(ThemeManager.getColor());

        for (int i = 0; i < FACET_KEYS[mTraitId].length; i++) {
            double score = traits.optDouble(FACET_KEYS[mTraitId][i], 0);

            CATextView name = new CATextView(this);
            name.setText(facetName(FACET_KEYS[mTraitId][i]) + "  " + percent(score));
            name.setTypeface(name.getTypeface(), Typeface.BOLD);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            name.setPadding(0, dp(16), 0, dp(4));
            facets.addView(name);

            CATextView description = new CATextView(this);
            description.setText(score > 0.5 ? FACET_HIGH_TEXTS[mTraitId][i] : FACET_LOW_TEXTS[mTraitId][i]);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            description.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            facets.addView(description);
        }
    }

    /**
     * "facet_self_discipline" is shown as "Self Discipline".
     */
    private static String facetName(String key) {
        StringBuilder name = new StringBuilder();
        for (String word : key.substring("facet_".length()).split("_")) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /**
     * Scores are fractions; 0.456 is shown as "46%".
     */
    private static String percent(double score) {
        return Math.round(score * 100) + "%";
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The editor reads the scores at the top level of the JSON, so it gets the inner object.
     */
    private void openEditor() {
        JSONObject traits = PersonalityActivity.traitsOf(mPersonalityData);
        if (traits == null) {
            return;
        }
        Intent intent = new Intent(this, PersonalityDetailsEditActivity.class);
        intent.putExtra("traitId", mTraitId);
        intent.putExtra("isFriendsData", mIsFriendsData);
        if (mIsFriendsData) {
            intent.putExtra("friendsData", traits.toString());
            intent.putExtra("friendsNumber", getIntent().getStringExtra("friendsNumber"));
            intent.putExtra("friendsName", getIntent().getStringExtra("friendsName"));
            intent.putExtra("friendsUserId", getIntent().getIntExtra("friendsUserId", 0));
        } else {
            intent.putExtra("myData", traits.toString());
        }
        startActivityForResult(intent, Constants.PERSONALITY_EDITION_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.PERSONALITY_EDITION_REQUEST_CODE && resultCode == RESULT_OK) {
            String updated = data == null ? null
                    : data.getStringExtra(mIsFriendsData ? "friendsData" : "myData");
            if (updated != null) {
                mPersonalityData = updated;
                bind();
            }
            // The edit was paid for, so the personality screen hears of it even without new data.
            setResult(RESULT_OK, data != null ? data : new Intent());
        }
    }
}
