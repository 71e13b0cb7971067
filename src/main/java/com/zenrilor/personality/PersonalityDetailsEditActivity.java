package com.zenrilor.personality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.interfaces.PersonalityResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard that edits a personality JSON, either the user's own or a contact's, page by page across
 * pager positions 0 to 5. On submit it uploads the JSON and returns the refreshed profile as the
 * activity result.
 */
public class PersonalityDetailsEditActivity extends
        CACompatActivity {

    @BindView(R.id.rootContainer)
    View mRoot;

    /**
     * The pager widget, which handles animation between the wizard steps.
     */
    private NonSwipeableViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private MyPagerAdapter myPagerAdapter;
    View.OnClickListener next;

    SciProgress progressBar;
    WebService wb;
    /**
     * True from submit() until one of the submit or refresh callbacks completes.
     */
    boolean uploadingData;
    JSONObject personality;
    View.OnClickListener previous;
    private String friendsName = null;
    private String friendsNumber = null;
    private boolean isFriendsData;
    static String TAG = "alden";
    private int initialEditTrait;
    private boolean changedScore;
    private boolean scrolledToBottom;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personality_details_edit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ButterKnife.bind(this);
        mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());
        showBackButton(true);
        setTitle(getString(R.string.title_activity_personality_details_edit));

        // Default result, so leaving before a successful submit reports RESULT_CANCELED. The
        // submit callbacks replace it with RESULT_OK.
        setResult(RESULT_CANCELED, new Intent());

        sharedPreferences = getSharedPreferences("mei", Context.MODE_PRIVATE);

        wb = WebService.getInstance();
        wb.init(this);
        isFriendsData = getIntent().getBooleanExtra("isFriendsData", false);

        try {
            if (isFriendsData) {
                friendsNumber = getIntent().getStringExtra("friendsNumber");
                friendsName = getIntent().getStringExtra("friendsName");
                Log.d(TAG, "onCreate: FRIENDS DATA HERE ------------------------------ v");
                Log.d(TAG, "onCreate: Data:" + getIntent().getStringExtra("friendsData"));
                personality = new JSONObject(getIntent().getStringExtra("friendsData"));
                // Only the first word of the name is used, so "Ann Lee" gives "Edit Ann's
                // Profile".
                setTitle("Edit " + friendsName.split(" ")[0] + "'s Profile");

                getSupportActionBar().setTitle("Edit " + friendsName.split(" ")[0] + "'s Profile");

            } else {
                personality = new JSONObject(getIntent().getStringExtra("myData"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        // Each forward step clears the per-page scroll and score flags, so the next page starts
        // unmarked.
        next = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveRight();
                scrolledToBottom = false;
                changedScore = false;
            }
        };
        previous = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveLeft();
            }
        };
        progressBar = findViewById(R.id.progressBarPersonality);
        progressBar.setMax(100);

        // Instantiate the PagerAdapter and attach it to the ViewPager.
        myPagerAdapter = new MyPagerAdapter(this);
        mPager.setAdapter(myPagerAdapter);
        // Swiping is off, so pages change only through the next and previous listeners.
        mPager.setPagingEnabled(false);

        // The page index to open on, defaulting to 0. It is also passed back in every result
        // intent.
        initialEditTrait = getIntent().getIntExtra("traitId", 0);

        // This runs before the page listener is added, so onPageSelected, and with it setupButtons
        // and pageChanged, is not fired for this first position.
        mPager.setCurrentItem(initialEditTrait, true);

        // Positions run 0 to 5. A limit of 5 on each side keeps all six pages alive, so edits on
        // pages left behind are not lost.
        mPager.setOffscreenPageLimit(5);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int currentPosition) {
                setupButtons(currentPosition);
                Log.d("sms", "Page Changed = " + currentPosition);
                myPagerAdapter.pageChanged(currentPosition);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }


    private boolean isBackPressed = false;

    //file save code
    public boolean generatePersonalityFile(Context context, String fileName, String jsonData) {
        try {
            // Each save truncates and rewrites the same cache file. If the directory cannot be
            // created, the FileWriter throws and the method returns false.
            File dir = new File(context.getCacheDir(), "Mei");

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File gpxfile = new File(dir, fileName);
            FileWriter writer = new FileWriter(gpxfile);
            writer.append(jsonData);
            writer.flush();
            writer.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void extractJsonInfo(String jsonUrl) {
        try {
            // A null response goes through the JSONException catch, so the dialog is hidden and
            // the toast is shown.
            if (jsonUrl == null) {
                throw new JSONException("Response Was Null");
            }
            Log.e("", "extractJsonInfo: " + jsonUrl);
            boolean fileSaved = generatePersonalityFile(PersonalityDetailsEditActivity.this, "personality.json",
                    jsonUrl);

            // The upload starts only once the file has been written.
            if (fileSaved) {
                uploadPersonalityFile();
            }

        } catch (JSONException e) {
            hideProgressDialog();
            Toast.makeText(this, "There was an issue retrieving your message data", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void uploadPersonalityFile() {
        WebService webService = WebService.getInstance();
        webService.init(this);
        if (isFriendsData) {
            // A contact's number directs the upload to that contact. Null uploads the user's own
            // profile.
            webService.UploadPersonalityFile(friendsNumber);
        } else {
            webService.UploadPersonalityFile(null);
        }
    }


    public void moveLeft() {
        Log.d(TAG, "moveLeft: cliked");
        // Position 0 is the first page, so going back from it does nothing.
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        }
    }

    public void submit() {
        progressBar.setVisibility(View.VISIBLE);
        uploadingData = true;
        setProgressMessage(getString(R.string.uploading_));
        showProgressDialog();
        // The current state of the edited JSON is what gets saved and uploaded.
        extractJsonInfo(personality.toString());
        Bundle params = new Bundle();
        params.putInt("value", 1);
        if (isFriendsData)
            params.putString("Personality_Type", "Contact");
        else
            params.putString("Personality_Type", "User_Level");
        mFirebaseAnalytics.logEvent("Personality_Edition_Submit", params);
    }


    public void onSubmitProgress(long progress, long max) {
        // Multiplying before dividing keeps the percentage: 512 of 2048 gives 51200 / 2048 = 25.
        // Dividing first would give 0. max must be non-zero.
        progressBar.setProgress((int) (progress * 100 / max));
    }


    /**
     * Called after the upload. The profile is fetched again so the result intent carries the data
     * as the server now holds it.
     */
    public void onSubmitSuccessful(final String response) {
        updateTransactionBalance("Personality Edition");
        setProgressMessage(getString(R.string.wait_refresh_personality));


        if (isFriendsData) {

            // For contacts, only the two-argument onSuccess is acted on, because it also supplies
            // the contact's user id.
            WebService.getFriendProfile(this, friendsName, friendsNumber, false, new PersonalityResponseListener() {
                @Override
                public void onSuccess(String myData) {

                }

                @Override
                public void onSuccess(String myData, int friendUserId) {
                    hideProgressDialog();
                    Intent intent = new Intent(PersonalityDetailsEditActivity.this, PersonalityDetailsActivity.class);
                    intent.putExtra("myData", myData);
                    intent.putExtra("uploadAgain", true);
                    intent.putExtra("isLocal", false);
                    if (isFriendsData) {
                        intent.putExtra("isFriendsData", true);
                        intent.putExtra("friendsData", myData);
                        intent.putExtra("friendsNumber", friendsNumber);
                        intent.putExtra("friendsName", friendsName);
                        intent.putExtra("friendsUserId", friendUserId);
                    }
                    intent.putExtra("traitId", initialEditTrait);
                    setResult(RESULT_OK, intent);
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + response);
                    sharedPreferences.edit().putBoolean("friendsEdited", true).apply();
                    showSnackbar("Submitted!", true);
                }

                // The upload has already succeeded, so a failed refresh still reports RESULT_OK,
                // but without profile data.
                @Override
                public void onFailure(String error) {
                    hideProgressDialog();
                    Intent intent = new Intent(PersonalityDetailsEditActivity.this, PersonalityDetailsActivity.class);
                    intent.putExtra("traitId", initialEditTrait);
                    setResult(RESULT_OK, intent);
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + response);
                    sharedPreferences.edit().putBoolean("friendsEdited", true).apply();
                    showSnackbar(getString(R.string.submitted_), true);
                }
            });

        } else {

            WebService.getMyProfile(this, false, new PersonalityResponseListener() {
                @Override
                public void onSuccess(String myData) {
                    hideProgressDialog();
                    Intent intent = new Intent(PersonalityDetailsEditActivity.this, PersonalityDetailsActivity.class);
                    intent.putExtra("myData", myData);
                    intent.putExtra("uploadAgain", true);
                    intent.putExtra("isLocal", false);
                    intent.putExtra("traitId", initialEditTrait);
                    setResult(RESULT_OK, intent);
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + response);
                    sharedPreferences.edit().putBoolean("myEdited", true).apply();
                    showSnackbar("Submitted!", true);
                }

                @Override
                public void onSuccess(String myData, int friendUserId) {

                }

                @Override
                public void onFailure(String error) {
                    hideProgressDialog();
                    Intent intent = new Intent(PersonalityDetailsEditActivity.this, PersonalityDetailsActivity.class);
                    intent.putExtra("traitId", initialEditTrait);
                    setResult(RESULT_OK, intent);
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + response);
                    sharedPreferences.edit().putBoolean("friendsEdited", true).apply();
                    showSnackbar(getString(R.string.submitted_), true);
                }
            });

        }


    }


    /**
     * The activity result is left unchanged, so it stays RESULT_CANCELED unless an earlier submit
     * set RESULT_OK.
     */
    public void onSubmitSFailure(final String response) {
        hideProgressDialog();
        uploadingData = false;
        Log.d(TAG, "failure = " + response);
        showSnackbar(response, false);
    }

    public void moveRight() {
        // Position 5 is the last page.
        if (mPager.getCurrentItem() < 5) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        }
    }

    private boolean isPaused = false;

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mei_logo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow takes the same path as the back button, so the result already set
        // is the one returned.
        if (id == android.R.id.home) {

            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
