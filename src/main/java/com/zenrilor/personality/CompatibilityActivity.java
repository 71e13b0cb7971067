/*
 * Shows how similar the user's personality is to a friend's. On creation it reads intent extras.
 * When friend data is present, it parses the user's stored personality JSON and the friend's JSON,
 * then scores all 30 facets. It shows the average similarity on a meter and up to five shared
 * traits as text, and passes the average to addOrUpdateSimilarity under the friend's user id. It
 * then sets the token balance display from preferences and may record a transaction. Leaving
 * through back, the home button or backButton returns RESULT_OK only when the transaction flag was
 * set.
 */
package com.zenrilor.personality;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.CATextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CompatibilityActivity extends CACompatActivity {
    /**
     * Five trait text views, filled in onCreate; calculateCompatibility writes the top-ranked
     * shared traits into them in rank order.
     */
    CATextView[] characterTV;
    /**
     * Shows the average similarity, truncated to an int, as its progress.
     */
    MeterView meterView;
    CATextView text;
    CATextView textcr;
    private static String TAG = CompatibilityActivity.class.getSimpleName();
    private String friendsName;
    /**
     * Both images are tinted with the theme color in onCreate; the second one also gets the scale
     * animation.
     */
    ImageView compatibilityImage,PersonalityImage;
    /**
     * Read from the intent; only when true are the friend's data read and the similarity
     * calculated.
     */
    private boolean isFriendsData;
    /**
     * This and the next two fields are filled by ButterKnife.bind in onCreate through the
     * generated binding class.
     */
    @BindView(R.id.root)
    View mRoot;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_title)
    CATextView title;
    /**
     * Read from the intent; it decides both whether a transaction is recorded and which result
     * code is returned on back.
     */
    private boolean shouldUpdateTransaction = false;
    /**
     * Defaults to 0 when the extra is missing; it is the id under which the average similarity is
     * stored.
     */
    private int friendUserId;
    /**
     * JSON field names of the 30 facets; index i here and in characterTexts must name the same
     * facet, or scores get the wrong labels.
     */
    private String characterkeys[] ={ "facet_achievement_striving","facet_activity_level","facet_adventurousness","facet_altruism","facet_anger","facet_anxiety","facet_artistic_interests","facet_assertiveness","facet_cautiousness","facet_cheerfulness","facet_cooperation","facet_depression","facet_dutifulness","facet_emotionality","facet_excitement_seeking","facet_friendliness","facet_gregariousness","facet_imagination","facet_immoderation","facet_intellect","facet_liberalism","facet_modesty","facet_morality","facet_orderliness","facet_self_consciousness","facet_self_discipline","facet_self_efficacy","facet_sympathy","facet_trust","facet_vulnerability"};
    /**
     * Display names, index-aligned with characterkeys; each must match a case string in addValues
     * exactly, or its trait view is left unchanged.
     */
    private String characterTexts[] ={ "Achievement Striving","Activity Level","Adventurousness","Altruism","Anger","Anxiety","Artistic Interests","Assertiveness","Cautiousness","Cheerfulness","Cooperation","Depression","Dutifulness","Emotionality","Excitement Seeking","Friendliness","Gregariousness","Imagination","Immoderation","Intellect","Liberalism","Modesty","Morality","Orderliness","Self Consciousness","Self Discipline","Self Efficacy","Sympathy","Trust","Vulnerability"};
    /**
     * This list and the next two are appended to by calculateCompatibility, which runs once per
     * onCreate.
     */
    private List<Pair<String,Double>> myTraitPairs  = new ArrayList<>();
    private List<Pair<String,Double>> friendsTraitPairs = new ArrayList<>();
    /**
     * Holds only the facets on which both people fall on the same side of 0.5, each paired with
     * the mean of the two values times 100.
     */
    private List<Pair<String,Double>> ScoreTraitPairs = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById or ButterKnife.bind; bind fails on a
        // required view it cannot find.
        setContentView(R.layout.activity_compatibility);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ButterKnife.bind(this);
        // mRoot is usable only after bind.
        mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());
        meterView = findViewById(R.id.meter_view);
        textcr = findViewById(R.id.textcr);
        textcr.setTextColor(ThemeManager.getColor());
        // A shadow with radius 10 and no offset, in a lightened theme color, drawn evenly around
        // the text; the same is applied to the other themed text views.
        textcr.setShadowLayer(10, 0, 0, ColorUtils.lighten(ThemeManager.getColor()));
        text = findViewById(R.id.text);
        text.setTextColor(ThemeManager.getColor());
        text.setShadowLayer(10, 0, 0, ColorUtils.lighten(ThemeManager.getColor()));
        // Five views, matching the bound of five in calculateCompatibility's display loop.
        characterTV = new CATextView[5];
        characterTV[0] = findViewById(R.id.text1);
        characterTV[1] = findViewById(R.id.text2);
        characterTV[2] = findViewById(R.id.text3);
        characterTV[3] = findViewById(R.id.text4);
        characterTV[4] = findViewById(R.id.text5);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale);
        compatibilityImage=findViewById(R.id.image_comp);
        compatibilityImage.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        PersonalityImage=findViewById(R.id.backButton);
        PersonalityImage.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        PersonalityImage.setAnimation(animation);
        PersonalityImage.animate();
        showBackButton(true);
        getSharedPreferences("mei", MODE_PRIVATE);
        // Both flags default to false when the extras are absent.
        isFriendsData = getIntent().getBooleanExtra("isFriendsData", false);
        shouldUpdateTransaction = getIntent().getBooleanExtra("shouldUpdateTransaction", false);
        // Only with friend data is the similarity calculated, from the stored PERSONALITY_DATA and
        // the friendsData extra. The title and textcr show just the first space-separated word of
        // the friend's name.
        if (isFriendsData) {
            friendsName = getIntent().getStringExtra("friendsName");
            friendUserId = getIntent().getIntExtra("friendsUserId", 0);
            calculateCompatibility(CAPreferences.getString(CAPreference.PERSONALITY_DATA), getIntent().getStringExtra("friendsData"));
            setTitle(getString(R.string.similarity_with_)+friendsName.split(" ")[0]);
            textcr.setText(friendsName.split(" ")[0]);
            Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.similarity_with_)+friendsName.split(" ")[0]);
        }  else {
            // Without friend data a toast is shown, and the meter and trait views keep their
            // layout defaults.
            Toast.makeText(this, getString(R.string.cannot_calculate_similarity), Toast.LENGTH_SHORT).show();
        }
        // The token balance is shown when the user is logged in and either analytics features are
        // on with the whole database uploaded once, or the messaging stream is on.
        if ((CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) ||
                (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM))) {
            showTokenBalance(true,false);
        } else {
            showTokenBalance(false,false);
        }
        // A transaction is recorded only when the flag is set and the user is not a current
        // subscriber; the label depends on whether friend data was shown.
        if (shouldUpdateTransaction && !CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER))
            updateTransactionBalance(isFriendsData?"Personality Request Contact Level":"Personality Request User Level");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.personality, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home button goes through onBackPressed, so the result code is set the same way
            // as on a hardware back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Takes the public (View) signature a layout click handler needs, and shares the back path so
     * the result code is set.
     */
    public void backButton(View v) {
        onBackPressed();
    }

    /**
     * The user's JSON must hold an object at personality.personality, and the friend's JSON must
     * be a flat object; both need a number for every key in characterkeys. Any missing key or
     * malformed JSON throws a JSONException. That exception skips the meter, the trait views and
     * the saved similarity, and may leave the pair lists partly filled.
     */
    void calculateCompatibility(String yourJson, String friendsJson) {

        try {
            // The user's facets are nested two levels under "personality", while the friend's
            // facets sit at the top level of their JSON.
            JSONObject myResultsP=new JSONObject(yourJson).getJSONObject("personality").getJSONObject("personality");
            JSONObject friendsResultsP=new JSONObject(friendsJson);
            AlertDialog.Builder  alert1=new AlertDialog.Builder(this);
            alert1.setTitle(getString(R.string.my));
            alert1.setMessage(myResultsP.toString());
            alert1.setTitle(getString(R.string.friends));
            alert1.setMessage(friendsResultsP.toString());
            // Running total of per-facet similarity percentages over all 30 facets.
            double sum = 0;
            for(int i=0;i<characterkeys.length;i++){
                friendsTraitPairs.add(new Pair<>(characterkeys[i], friendsResultsP.getDouble(characterkeys[i])));
                myTraitPairs.add(new Pair<>(characterkeys[i], myResultsP.getDouble(characterkeys[i])));
                // A facet counts as shared only if both values are strictly below 0.5 or both
                // strictly above it; a value of exactly 0.5 on either side excludes it. For
                // example, me=0.8 and friend=0.6 gives (0.8+0.6)/2*100 = 70, while me=0.2 and
                // friend=0.1 gives 15.
                if ((myResultsP.getDouble(characterkeys[i]) < 0.5 && friendsResultsP.getDouble(characterkeys[i]) < 0.5) || (myResultsP.getDouble(characterkeys[i]) > 0.5 && friendsResultsP.getDouble(characterkeys[i]) > 0.5))
                    ScoreTraitPairs.add(new Pair<>(characterTexts[i], Math.abs((myResultsP.getDouble(characterkeys[i]) + friendsResultsP.getDouble(characterkeys[i]))/2)*100));
                Log.d(TAG, characterkeys[i] + ": me=" + myResultsP.getDouble(characterkeys[i]) + " , friend=" + friendsResultsP.getDouble(characterkeys[i]) + " sum=" + (1 - Math.abs(myResultsP.getDouble(characterkeys[i]) - friendsResultsP.getDouble(characterkeys[i])))*100);
                // Per-facet similarity is (1 - |me - friend|) * 100, so 0.8 against 0.6 adds 80
                // and identical values add 100.
                sum = sum+ (1-Math.abs(myResultsP.getDouble(characterkeys[i])-friendsResultsP.getDouble(characterkeys[i])))*100;
            }
            // The mean is taken over all 30 facets, not just the shared ones; if every facet
            // differs by 0.2, the average is 80.
            final double avModified = sum / characterkeys.length;
            // Sorted so larger keys come first, where a value below 50 ranks as 100 - value.
            Collections.sort(ScoreTraitPairs, new Comparator<Pair<String, Double>>()
            {
                @Override
                public int compare(Pair<String, Double> o1, Pair<String, Double> o2)
                {
                    // For example, 15 ranks as 85 and so comes before 70. Collections.sort is
                    // stable, so ties keep their characterkeys order.
                    final double first = o1.second < 50 ?( 100-o1.second) : o1.second;
                    final double second = o2.second < 50 ? (100-o2.second) : o2.second;
                    return Double.compare(second, first);
                }
            });
            alert1.setTitle(getString(R.string.score));
            alert1.setMessage( ScoreTraitPairs.toString()+"\n AVG=\n" + avModified);
            // The double is truncated toward zero, so 79.9 shows as 79.
            meterView.setProgress(Double.valueOf(avModified).intValue() );
            meterView.setText(getApplicationContext().getString(R.string.title_similar));
            // When fewer than five facets are shared, the remaining views keep their layout text.
            for(int i=0;i<5;i++){
                if(i<ScoreTraitPairs.size()){
                    // The score is divided by 100 back to the 0–1 range for addValues' 0.5 test. A
                    // mean of two values on the same side of 0.5 is never 0.5 itself, so the high
                    // text appears exactly when both people are high.
                    addValues(characterTV[i],ScoreTraitPairs.get(i).first,ScoreTraitPairs.get(i).second/100);
                    characterTV[i].setTextColor(ThemeManager.getColor());
                    characterTV[i].setShadowLayer(10, 0, 0, ColorUtils.lighten(ThemeManager.getColor()));
                }
            }
            // Stores the same truncated average shown on the meter, keyed by friendUserId; it is
            // reached only if no JSON error occurred above.
            new MySQLiteHelper(this).addOrUpdateSimilarity(friendUserId,Double.valueOf(avModified).intValue());
        } catch (JSONException e) {
            // After a JSON error only the stack trace is printed; none of the later display or
            // saving steps run.
            e.printStackTrace();
        }
    }
    /**
     * Picks the high (_h) string when score is above 0.5 and the low (_l) string otherwise. The
     * case strings match the 30 characterTexts one for one; any other title leaves the view
     * unchanged.
     */
    private void addValues(TextView characterTV, String title, double score) {
        switch (title) {
            case  "Vulnerability":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.emotional_vulnerability_h));
                } else {
                            characterTV.setText(getString(R.string.emotional_vulnerability_l));
                }break;
            case  "Self Discipline":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.conscientiousness_self_discipline_h));
                } else {
                            characterTV.setText(getString(R.string.conscientiousness_self_discipline_l));
                }break;
            case  "Friendliness":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.extraversion_friendliness_h));
                } else {
                            characterTV.setText(getString(R.string.extraversion_friendliness_l));
                }break;
            case  "Emotionality":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.openness_emotionality_h));
                } else {
                            characterTV.setText(getString(R.string.openness_emotionality_l));
                }break;
            case  "Orderliness":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.conscientiousness_orderliness_h));
                } else {
                            characterTV.setText(getString(R.string.conscientiousness_orderliness_l));
                }break;
            case  "Artistic Interests":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.openness_artistic_interests_h));
                } else {
                            characterTV.setText(getString(R.string.openness_artistic_interests_l));
                }break;
            case  "Activity Level":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.extraversion_activity_level_h));
                } else {
                            characterTV.setText(getString(R.string.extraversion_activity_level_l));
                }break;
            case  "Imagination":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.openness_imagination_h));
                } else {
                            characterTV.setText(getString(R.string.openness_imagination_l));
                }break;
            case  "Anger":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.emotional_anger_h));
                } else {
                            characterTV.setText(getString(R.string.emotional_anger_l));
                }break;
            case  "Self Efficacy":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.conscientiousness_self_efficacy_h));
                } else {
                            characterTV.setText(getString(R.string.conscientiousness_self_efficacy_l));
                }break;
            case  "Gregariousness":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.extraversion_gregariousness_h));
                } else {
                            characterTV.setText(getString(R.string.extraversion_gregariousness_l));
                }break;
            case  "Self Consciousness":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.emotional_self_consciousness_h));
                } else {
                            characterTV.setText(getString(R.string.emotional_self_consciousness_l));
                }break;
            case  "Altruism":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.agreeableness_altruism_h));
                } else {
                            characterTV.setText(getString(R.string.agreeableness_altruism_l));
                }break;
            case  "Assertiveness":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.extraversion_assertiveness_h));
                } else {
                            characterTV.setText(getString(R.string.extraversion_assertiveness_l));
                }break;
            case  "Anxiety":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.emotional_anxiety_h));
                } else {
                            characterTV.setText(getString(R.string.emotional_anxiety_l));
                }break;
            case  "Modesty":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.agreeableness_modesty_h));
                } else {
                            characterTV.setText(getString(R.string.agreeableness_modesty_l));
                }break;
            case  "Cheerfulness":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.extraversion_cheerfulness_h));
                } else {
                            characterTV.setText(getString(R.string.extraversion_cheerfulness_l));
                }break;
            case  "Adventurousness":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.openness_adventurousness_h));
                } else {
                            characterTV.setText(getString(R.string.openness_adventurousness_l));
                }break;
            case  "Dutifulness":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.conscientiousness_dutifulness_h));
                } else {
                            characterTV.setText(getString(R.string.conscientiousness_dutifulness_l));
                }break;
            case  "Morality":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.agreeableness_morality_h));
                } else {
                            characterTV.setText(getString(R.string.agreeableness_morality_l));
                }break;
            case  "Immoderation":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.emotional_immoderation_h));
                } else {
                            characterTV.setText(getString(R.string.emotional_immoderation_l));
                }break;
            case  "Sympathy":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.agreeableness_sympathy_h));
                } else {
                            characterTV.setText(getString(R.string.agreeableness_sympathy_l));
                }break;
            case  "Achievement Striving":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.conscientiousness_achievement_striving_h));
                } else {
                            characterTV.setText(getString(R.string.conscientiousness_achievement_striving_l));
                }break;
            case  "Trust":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.agreeableness_trust_h));
                } else {
                            characterTV.setText(getString(R.string.agreeableness_trust_l));
                }break;
            case  "Depression":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.emotional_depression_h));
                } else {
                            characterTV.setText(getString(R.string.emotional_depression_l));
                }break;
            case  "Excitement Seeking":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.extraversion_excitement_seeking_h));
                } else {
                            characterTV.setText(getString(R.string.extraversion_excitement_seeking_l));
                }break;
            case  "Intellect":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.openness_intellect_h));
                } else {
                            characterTV.setText(getString(R.string.openness_intellect_l));
                }break;
            case  "Cooperation":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.agreeableness_cooperation_h));
                } else {
                            characterTV.setText(getString(R.string.agreeableness_cooperation_l));
                }break;
            case  "Liberalism":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.openness_liberalism_h));
                } else {
                            characterTV.setText(getString(R.string.openness_liberalism_l));
                }break;
            case  "Cautiousness":
                if (score > 0.5) {
                            characterTV.setText(getString(R.string.conscientiousness_cautiousness_h));
                } else {
                            characterTV.setText(getString(R.string.conscientiousness_cautiousness_l));
                }break;
        }
    }
    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, because a result set
        // after finishing is not delivered to the caller.
        if (shouldUpdateTransaction)
            setResult(RESULT_OK, new Intent());
        else
            setResult(RESULT_CANCELED,new Intent());
        super.onBackPressed();
    }
}
