package com.zenrilor.personality;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.PersonalityResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.CATextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a personality, the user's own ("myData") or a contact's ("isFriendsData" with
 * "friendsData", "friendsNumber", "friendsName", "friendsUserId"), as the five trait rings of
 * PersonalityView. A tap on a ring opens that trait's details; the refresh button analyses the
 * conversations again. "isLocal" tells a stored personality from one just fetched, which has cost
 * credits; the result is RESULT_OK whenever the credit balance changed here.
 */
public class PersonalityActivity extends CACompatActivity implements PersonalityView.MyEventListener {

    public static String TAG = PersonalityActivity.class.getSimpleName();

    /**
     * The trait keys in ring order: ring 1 (innermost) is openness, ring 5 conscientiousness.
     * The index is the "traitId" of the details and edit screens.
     */
    static final String[] TRAIT_KEYS = {"big5_openness", "big5_neuroticism", "big5_extraversion",
            "big5_agreeableness", "big5_conscientiousness"};

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_title)
    CATextView title;
    @BindView(R.id.root)
    View mRoot;
    @BindView(R.id.refreshButton)
    ImageView refreshButton;

    private PersonalityView mPersonalityView;
    private String mPersonalityData;
    private boolean mIsFriendsData;
    private String mFriendsNumber;
    private String mFriendsName;
    private int mFriendsUserId;
    private boolean mBalanceChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personality);
        mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());
        showBackButton(true);

        Intent intent = getIntent();
        mIsFriendsData = intent.getBooleanExtra("isFriendsData", false);
        if (mIsFriendsData) {
            mPersonalityData = intent.getStringExtra("friendsData");
            mFriendsNumber = intent.getStringExtra("friendsNumber");
            mFriendsName = intent.getStringExtra("friendsName");
            mFriendsUserId = intent.getIntExtra("friendsUserId", 0);
        } else {
            mPersonalityData = intent.getStringExtra("myData");
        }

        mPersonalityView = findViewById(R.id.personality_view);
        mPersonalityView.setListener(this);
        if (mIsFriendsData && mFriendsName != null && !mFriendsName.trim().isEmpty()) {
            // Only the first name goes into the title, and its first letter into the ball.
            String firstName = mFriendsName.trim().split(" ")[0];
            setTitle(firstName);
            mPersonalityView.setContactInitials(firstName.substring(0, 1).toUpperCase());
        } else {
            setTitle(R.string.personality);
        }

        refreshButton.setColorFilter(ThemeManager.getTextOnColorPrimary());
        refreshButton.setOnClickListener(v -> refresh());

        showTokenBalance(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN), false);
        // A personality fetched for this screen has just been paid for.
        if (!intent.getBooleanExtra("isLocal", true)) {
            chargeForRequest();
        }

        // The rings are sized from the view, so they start once it is laid out.
        mPersonalityView.post(() -> {
            mPersonalityView.start();
            mPersonalityView.startBallAnimation();
            show(mPersonalityData);
        });
    }

    /**
     * The object holding the facet and trait scores. Replies nest it as
     * {"personality": {"personality": {...}}}, while stored contact data is often the inner
     * object itself, so every "personality" level present is stepped into. Null when the text is
     * not JSON.
     */
    @Nullable
    static JSONObject traitsOf(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            while (object.optJSONObject("personality") != null) {
                object = object.getJSONObject("personality");
            }
            return object;
        } catch (JSONException e) {
            return null;
        }
    }

    private void show(String personalityData) {
        JSONObject traits = traitsOf(personalityData);
        if (traits == null) {
            Snackbar.make(mRoot, R.string.unexpected_error, Snackbar.LENGTH_LONG).show();
            return;
        }
        mPersonalityView.startTrait1(traits.optDouble(TRAIT_KEYS[0], 0));
        mPersonalityView.startTrait2(traits.optDouble(TRAIT_KEYS[1], 0));
        mPersonalityView.startTrait3(traits.optDouble(TRAIT_KEYS[2], 0));
        mPersonalityView.startTrait4(traits.optDouble(TRAIT_KEYS[3], 0));
        mPersonalityView.startTrait5(traits.optDouble(TRAIT_KEYS[4], 0));
    }

    private void refresh() {
        // Only one personality request may run at a time.
        if (WebService.isPersonalityCallRunning) {
            Snackbar.make(mRoot, R.string.personality_call_already_running, (int) TimeUnit.SECONDS.toMillis(5)).show();
            return;
        }
        showProgressDialog();
        PersonalityResponseListener listener = new PersonalityResponseListener() {
            @Override
            public void onSuccess(String jsonAsAString) {
                onRefreshed(jsonAsAString, mFriendsUserId);
            }

            @Override
            public void onSuccess(String jsonAsAString, int userId) {
                onRefreshed(jsonAsAString, userId);
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    hideProgressDialog();
                    if (!isFinishing() && !isDestroyed()) {
                        Snackbar.make(mRoot, error, (int) TimeUnit.SECONDS.toMillis(5)).show();
                    }
                });
            }
        };
        // A contact's reply comes through the form with the user id, the user's own through the
        // other; WebService also stores the new personality.
        if (mIsFriendsData) {
            WebService.getFriendProfile(this, mFriendsName, mFriendsNumber, true, listener);
        } else {
            WebService.getMyProfile(this, true, listener);
        }
    }

    private void onRefreshed(String personalityData, int userId) {
        runOnUiThread(() -> {
            hideProgressDialog();
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mPersonalityData = personalityData;
            mFriendsUserId = userId;
            chargeForRequest();
            show(personalityData);
        });
    }

    /**
     * Subscribers are never charged; the label tells a contact-level request from a user-level one.
     */
    private void chargeForRequest() {
        if (!CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)) {
            updateTransactionBalance(mIsFriendsData ? "Personality Request Contact Level" : "Personality Request User Level");
            mBalanceChanged = true;
        }
    }

    private void openDetails(int traitId) {
        Intent intent = new Intent(this, PersonalityDetailsActivity.class);
        intent.putExtra("traitId", traitId);
        intent.putExtra("isFriendsData", mIsFriendsData);
        if (mIsFriendsData) {
            intent.putExtra("friendsData", mPersonalityData);
            intent.putExtra("friendsNumber", mFriendsNumber);
            intent.putExtra("friendsName", mFriendsName);
            intent.putExtra("friendsUserId", mFriendsUserId);
        } else {
            intent.putExtra("myData", mPersonalityData);
        }
        startActivityForResult(intent, Constants.PERSONALITY_EDITION_REQUEST_CODE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onTrait1Touched() {
        openDetails(0);
    }

    @Override
    public void onTrait2Touched() {
        openDetails(1);
    }

    @Override
    public void onTrait3Touched() {
        openDetails(2);
    }

    @Override
    public void onTrait4Touched() {
        openDetails(3);
    }

    @Override
    public void onTrait5Touched() {
        openDetails(4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An edit made from the details screen has been paid for and comes back with the
        // personality as the server now holds it (or without it, when the refresh failed).
        if (requestCode == Constants.PERSONALITY_EDITION_REQUEST_CODE && resultCode == RESULT_OK) {
            mBalanceChanged = true;
            String updated = data == null ? null
                    : data.getStringExtra(mIsFriendsData ? "friendsData" : "myData");
            if (updated != null) {
                mPersonalityData = updated;
                show(updated);
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(mBalanceChanged ? RESULT_OK : RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }
}
