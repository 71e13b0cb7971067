/*
 * Lets the user adjust a personality profile, their own or a contact's, with percentage sliders,
 * then uploads the edited JSON and returns a refreshed profile as the activity result. onCreate
 * parses the JSON from the launching intent into the personality field. Each of MyPagerAdapter's
 * five pages reads its slider start values with getPersonalityValue and writes them back with
 * setPersonalityValue when a drag ends. A page's right button is enabled only after the shared
 * flags scrolledToBottom and changedScore are both set, and advancing clears them. The last page
 * submits, and the upload callbacks then refresh the profile, set RESULT_OK and close after a
 * snackbar.
 */
package com.zenrilor.personality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.interfaces.PersonalityResponseListener;
import com.zenrilor.messaging.ui.view.SciProgress;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.CATextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard that edits a personality JSON, either the user's own or a contact's, page by page across
 * pager positions 0 to 5. On submit it uploads the JSON and returns the refreshed profile as the
 * activity result.
 *
 * Screen for editing the five trait scores and their facet scores. The pager adapter builds one
 * page per trait. Each page has a trait slider and six facet sliders, all on a 0 to 100 scale.
 * Every slider reads its starting value with getPersonalityValue and saves with
 * setPersonalityValue under a fixed string key.
 */
public class PersonalityDetailsEditActivity extends
        CACompatActivity {

    /**
     * Bound by ButterKnife.bind in onCreate, so it is null before that call. onCreate then paints
     * it with the theme background color.
     */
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

    /**
     * Click handler shared by the right buttons of pages 0 to 3; page 4's right button submits
     * instead. After moving on, it clears scrolledToBottom and changedScore. showNextButton will
     * then not enable the next page's right button until that page is scrolled to the bottom and
     * one of its sliders is touched again.
     */
    View.OnClickListener next;
    /**
     * Shared by the left buttons of all five pages. Unlike next, it leaves both gating flags
     * untouched, so flags already earned still count after going back a page.
     */
    View.OnClickListener previous;

    /**
     * Upload progress bar. onCreate sets its maximum to 100 so onSubmitProgress can pass a whole
     * percentage, and submit makes it visible.
     */
    SciProgress progressBar;
    /**
     * WebService singleton, initialised with this activity in onCreate. onBackPressed uses it to
     * cancel a running upload.
     */
    WebService wb;
    /**
     * True from submit until a profile-refresh callback, onSubmitSFailure or the snackbar's cancel
     * action clears it. While it is true, onBackPressed offers to cancel instead of leaving.
     */
    boolean uploadingData;
    /**
     * The single JSON object that every slider edits in place and that submit uploads whole. A
     * finished drag writes progress divided by 100, so any score written here lies between 0.0 and
     * 1.0. Keys that no slider touched keep the values they arrived with.
     */
    JSONObject personality;
    /**
     * Set only for contact data, from the "friendsName" extra. Its first space-separated word goes
     * into the title, and the whole name is passed to the profile fetch after upload.
     */
    private String friendsName = null;
    /**
     * Set only for contact data. It is passed as the upload target and to the profile fetch, and
     * is put back into the result intent.
     */
    private String friendsNumber = null;
    /**
     * Read from the "isFriendsData" extra, default false. It picks which JSON extra is parsed, the
     * upload target and which profile is fetched afterwards. It also picks which preference flag
     * is set, and whether changeText rewrites the facet descriptions.
     */
    private boolean isFriendsData;
    static String TAG = "devtag";
    /**
     * Page index from the "traitId" extra, default 0. The pager opens on it, and every result
     * intent built after a submission carries it back under the same key.
     */
    private int initialEditTrait;
    /**
     * Set when a drag starts on any slider of any page, and cleared only by the next listener. It
     * is one of the two conditions showNextButton checks.
     */
    private boolean changedScore;
    /**
     * Set by the shared scroll listener when a page's scroll view reaches its bottom, and cleared
     * only by the next listener. It is the other condition showNextButton checks.
     */
    private boolean scrolledToBottom;
    /**
     * Created at the end of onCreate and read only by submit, which logs one event per submission.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Private preferences file "mei". A finished submission sets "friendsEdited" or "myEdited" to
     * true there, whether or not the profile refresh succeeded.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personality_details_edit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Binding has to follow setContentView, because rootContainer is looked up in the inflated
        // layout. It has to come before the next line, which dereferences mRoot.
        ButterKnife.bind(this);
        mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());
        showBackButton(true);
        setTitle(getString(R.string.title_activity_personality_details_edit));

        // Sets a canceled result up front, so backing out before a finished submission reports
        // RESULT_CANCELED with an empty intent. Only the profile-refresh callbacks in
        // onSubmitSuccessful replace it with RESULT_OK.
        setResult(RESULT_CANCELED, new Intent());

        sharedPreferences = getSharedPreferences("mei", Context.MODE_PRIVATE);

        wb = WebService.getInstance();
        // init(this) hands the shared WebService this activity before any upload or cancel request
        // is made.
        wb.init(this);
        isFriendsData = getIntent().getBooleanExtra("isFriendsData", false);

        // A malformed JSON extra makes the JSONObject constructor throw JSONException, which is
        // only printed. In that case personality stays null.
        try {
            if (isFriendsData) {
                friendsNumber = getIntent().getStringExtra("friendsNumber");
                friendsName = getIntent().getStringExtra("friendsName");
                Log.d(TAG, "onCreate: FRIENDS DATA HERE ------------------------------ v");
                Log.d(TAG, "onCreate: Data:" + getIntent().getStringExtra("friendsData"));
                // The contact's profile comes from "friendsData"; the own-data branch reads
                // "myData" instead. Both branches parse into the same personality field.
                personality = new JSONObject(getIntent().getStringExtra("friendsData"));
                // Only the first word of the name is shown: for a name "A B", the title reads
                // "Edit A's Profile".
                setTitle("Edit " + friendsName.split(" ")[0] + "'s Profile");

                getSupportActionBar().setTitle("Edit " + friendsName.split(" ")[0] + "'s Profile");

            } else {
                personality = new JSONObject(getIntent().getStringExtra("myData"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPager = findViewById(R.id.pager);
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
        // Page changes in this class happen only through setCurrentItem, called here in onCreate
        // and in moveLeft and moveRight.
        mPager.setPagingEnabled(false);

        // A missing extra opens page 0. The same index is copied into every result intent built in
        // onSubmitSuccessful.
        initialEditTrait = getIntent().getIntExtra("traitId", 0);

        // This runs before the page listener is added, so onPageSelected, and with it setupButtons,
        // is not fired for this first position. pageChanged is called directly instead.
        mPager.setCurrentItem(initialEditTrait, true);
        myPagerAdapter.pageChanged(initialEditTrait);

        // There are only five pages, so a limit of five keeps every page in range of whichever
        // page is current. All pages are instantiated and kept, the adapter's view fields stay
        // bound while the user moves around, and onSubmitSFailure can reach page 4's buttons.
        mPager.setOffscreenPageLimit(5);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int currentPosition) {
                setupButtons(currentPosition);
                Log.d("sms", "Page Changed = " + currentPosition);
                // Keeps the adapter's currentPosition on the page now shown. That index decides
                // whose right button showNextButton enables.
                myPagerAdapter.pageChanged(currentPosition);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


        // Created last. submit is its only reader, and submit can run only from a click on page 4
        // after onCreate has returned.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }


    /**
     * Set by the first back press that actually leaves. After that, onBackPressed takes the
     * snackbar branch instead of calling super again.
     */
    private boolean isBackPressed = false;

    //file save code
    public boolean generatePersonalityFile(Context context, String fileName, String jsonData) {
        // Writes jsonData to a file in a "Mei" folder under the app cache directory. It returns
        // true only after the writer has been flushed and closed. Any IOException is printed and
        // yields false. extractJsonInfo calls it with the name "personality.json".
        try {
            File dir = new File(context.getCacheDir(), "Mei");

            if (!dir.exists()) {
                // The mkdirs result is not checked. If the folder cannot be made, opening the
                // writer throws IOException and the method returns false.
                dir.mkdirs();
            }

            File personalityFile = new File(dir, fileName);
            // FileWriter(File) truncates an existing file, so each call replaces the previous
            // content. append only writes the characters to the stream, and they are encoded with
            // the platform default charset.
            FileWriter writer = new FileWriter(personalityFile);
            writer.append(jsonData);
            writer.flush();
            writer.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Receives the serialized personality from submit, writes it to personality.json in the cache
     * and starts the upload if the write worked. The upload's outcome arrives later through the
     * onSubmit callbacks, not through this method.
     */
    private void extractJsonInfo(String jsonUrl) {
        try {
            // A null input is turned into a JSONException so the catch below handles it: the
            // progress dialog is hidden and a long toast is shown.
            if (jsonUrl == null) {
                throw new JSONException("Response Was Null");
            }
            Log.e("", "extractJsonInfo: " + jsonUrl);
            boolean fileSaved = generatePersonalityFile(PersonalityDetailsEditActivity.this, "personality.json",
                    jsonUrl);

            // When the write returns false, nothing else happens here: no upload starts, the
            // dialog stays up and uploadingData stays true.
            if (fileSaved) {
                uploadPersonalityFile();
            }

        } catch (JSONException e) {
            hideProgressDialog();
            Toast.makeText(this, "There was an issue retrieving your message data", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Starts the upload through the WebService singleton, which is initialised with this activity
     * again first.
     */
    private void uploadPersonalityFile() {
        WebService webService = WebService.getInstance();
        webService.init(this);
        // A contact's upload names the contact's number; the user's own upload passes null.
        if (isFriendsData) {
            webService.UploadPersonalityFile(friendsNumber);
        } else {
            webService.UploadPersonalityFile(null);
        }
    }


    /**
     * On page 0 the click does nothing. Otherwise the pager animates one page back, and
     * onPageSelected then updates the adapter's currentPosition.
     */
    public void moveLeft() {
        Log.d(TAG, "moveLeft: cliked");
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * Runs from page 4's submit button, after that click has hidden both of the page's buttons. It
     * shows the progress bar and dialog, marks the upload as running, starts it through
     * extractJsonInfo and logs an analytics event.
     */
    public void submit() {
        progressBar.setVisibility(View.VISIBLE);
        // Set before the upload starts, so a back press during the upload offers cancelation
        // rather than leaving.
        uploadingData = true;
        setProgressMessage(getString(R.string.uploading_));
        showProgressDialog();
        // Sends the whole object as it stands, including every value written by a finished drag on
        // any page.
        extractJsonInfo(personality.toString());
        // Logged after extractJsonInfo returns, whatever it did. "Personality_Type" is "Contact"
        // for contact data and "User_Level" otherwise.
        Bundle params = new Bundle();
        params.putInt("value", 1);
        if (isFriendsData)
            params.putString("Personality_Type", "Contact");
        else
            params.putString("Personality_Type", "User_Level");
        mFirebaseAnalytics.logEvent("Personality_Edition_Submit", params);
    }


    /**
     * Turns the reported amount into a 0 to 100 bar value. Multiplying before dividing keeps the
     * percent: progress 3 of max 12 gives 300 / 12 = 25, while dividing first would give 0 in
     * integer arithmetic. A max of 0 makes the long division throw ArithmeticException.
     */
    public void onSubmitProgress(long progress, long max) {
        progressBar.setProgress((int) (progress * 100 / max));
    }


    /**
     * Called when the upload has succeeded. It switches the dialog message and fetches the profile
     * again. However the fetch ends, its callback hides the dialog, sets RESULT_OK, clears
     * uploadingData and records the edit in preferences. It then shows a snackbar whose dismissal
     * closes the activity. The response text is only logged.
     */
    public void onSubmitSuccessful(final String response) {
        updateTransactionBalance("Personality Edition");
        setProgressMessage(getString(R.string.wait_refresh_personality));


        // The contact branch uses the two-argument onSuccess, which also carries the contact's
        // user id. The own-data branch uses the one-argument form. In each listener, the other
        // overload is left empty.
        if (isFriendsData) {

            WebService.getFriendProfile(this, friendsName, friendsNumber, false, new PersonalityResponseListener() {
                @Override
                public void onSuccess(String myData) {

                }

                @Override
                public void onSuccess(String myData, int friendUserId) {
                    hideProgressDialog();
                    // The fetched JSON is passed as both "myData" and "friendsData", together with
                    // the contact's number, name and user id.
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
                    // Replaces the canceled result set in onCreate.
                    setResult(RESULT_OK, intent);
                    // Cleared before showSnackbar so that the snackbar's dismissal, which calls
                    // onBackPressed, reaches the branch that leaves instead of the cancel prompt.
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + response);
                    // Written with apply, so the flag is saved asynchronously.
                    sharedPreferences.edit().putBoolean("friendsEdited", true).apply();
                    showSnackbar("Submitted!", true);
                }

                @Override
                public void onFailure(String error) {
                    hideProgressDialog();
                    // A failed refresh still reports RESULT_OK and shows the success snackbar. Its
                    // intent carries only "traitId" and no profile JSON.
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

            // Same steps as the contact branch, without the contact extras and with "myEdited" as
            // the preference flag.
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
                    // As with the contact failure, the caller gets RESULT_OK with only "traitId"
                    // in the intent.
                    Intent intent = new Intent(PersonalityDetailsEditActivity.this, PersonalityDetailsActivity.class);
                    intent.putExtra("traitId", initialEditTrait);
                    setResult(RESULT_OK, intent);
                    uploadingData = false;
                    Log.d(TAG, "Sucess= " + response);
                    sharedPreferences.edit().putBoolean("myEdited", true).apply();
                    showSnackbar(getString(R.string.submitted_), true);
                }
            });

        }


    }


    /**
     * Called when the upload fails. It hides the dialog, clears uploadingData and brings back page
     * 4's two buttons, which were hidden when submit was clicked, so the user can go back or
     * submit again.
     */
    public void onSubmitSFailure(final String response) {
        hideProgressDialog();
        uploadingData = false;
        myPagerAdapter.co_left_button.setVisibility(View.VISIBLE);
        myPagerAdapter.co_right_button.setVisibility(View.VISIBLE);
        Log.d(TAG, "failure = " + response);
        // closeActivity is false here, so the snackbar only shows the failure text and the
        // activity stays open.
        showSnackbar(response, false);
    }

    /**
     * Advances one page while the index is below 5. ViewPager clamps any request past its last
     * page, index 4.
     */
    public void moveRight() {
        if (mPager.getCurrentItem() < 5) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * True between onPause and onResume. onBackPressed and the snackbar's dismissal read it, so a
     * dismissal while paused does not close the activity.
     */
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
        // Returning true shows the mei_logo menu inflated above.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow goes through onBackPressed, so it gets the same upload guard as
        // the back key.
        if (id == android.R.id.home) {

            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The activity leaves only when no upload is running, no earlier back press has left and
        // it is not paused. Otherwise it shows a five-second snackbar whose action cancels the
        // upload and tries to leave again.
        if (uploadingData || isBackPressed || isPaused) {
            // Offer to cancel the running upload instead of leaving
            Snackbar snackbar = Snackbar.make(mPager, getString(R.string.cancel_upload), (int) TimeUnit.SECONDS.toMillis(5));
            snackbar.setAction(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels through the WebService and clears the flag, then calls back in. That
                    // second call leaves only if isBackPressed and isPaused are also false;
                    // otherwise this snackbar is shown again.
                    wb.cancelPersonalityUpload();
                    uploadingData = false;
                    onBackPressed();
                }
            });
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.show();
        } else {
            // Set before finishing, so any later call lands in the snackbar branch.
            isBackPressed = true;
            super.onBackPressed();
        }
    }

    /**
     * Turns a stored fraction into a slider value by multiplying by 100 and truncating: 0.734
     * gives 73.4 and then 73. A missing or non-numeric key throws JSONException, which is printed,
     * and the slider starts at 0.
     */
    private int getPersonalityValue(String field) {
        int number = 0;
        try {
            number = (int) (personality.getDouble(field) * 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return number;
    }

    /**
     * Inverse of getPersonalityValue: progress 73 is stored as 0.73, replacing the key's old
     * value. Writing happens only at the end of a drag. A value never dragged keeps its full
     * stored precision, but touching a slider that shows 73 for a stored 0.734 replaces it with
     * 0.73.
     */
    private void setPersonalityValue(String field, int number) {
        try {
            final double number2 = ((double) number) / 100;
            personality.put(field, number2);
            Log.d(TAG, "setPersonalityValue: updated: " + field + " = " + number + " - " + (number2));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the text for five seconds, anchored to the pager. With closeActivity true, dismissal
     * by timeout, swipe or any other cause calls onBackPressed unless the activity is paused. With
     * false, the snackbar only informs.
     */
    public void showSnackbar(String text, boolean closeActivity) {
        Snackbar snackbar = Snackbar.make(mPager, text, (int) TimeUnit.SECONDS.toMillis(5));
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // After a successful submission uploadingData is already false, so this call
                // reaches super.onBackPressed and finishes with the RESULT_OK intent already set,
                // unless isBackPressed was set earlier.
                if (closeActivity && !isPaused) onBackPressed();
            }

            @Override
            public void onShown(Snackbar sb) {

            }
        });
        snackbar.show();
    }

    /**
     * For contact data, rewrites a facet description with six literal, case-sensitive
     * replacements, each applied to every occurrence. For the user's own data the text is returned
     * unchanged. Each replacement works on the output of the one before it.
     */
    String changeText(String text) {
        if (isFriendsData) {
            // Order matters when one search string contains another. The longer one must be
            // replaced first, or the shorter replacement would alter it and the longer pattern
            // would no longer match.
            return text
                    .replace(getString(R.string.get_you_angry), getString(R.string.get_them_angry))
                    .replace(getString(R.string.yourself), getString(R.string.themself))
                    .replace(getString(R.string.your), getString(R.string.their))
                    .replace(getString(R.string.you_), getString(R.string.they_))
                    .replace(getString(R.string._you_), getString(R.string._they_))
                    .replace(getString(R.string.__you_), getString(R.string.__they_));
        }
        return text;
    }

    private void setupButtons(int position) {

    }

    /**
     * Adapter with five fixed pages, all inflated from the same layout and filled with different
     * strings and storage keys. Each page looks up PD_main_*, PD_1_* through PD_6_*, right_button
     * and left_button and uses them without a null check, so the layout must provide every one of
     * those ids.
     *
     * Holds the views of every page, grouped by prefix. Positions 0 to 4 map to op, ne, ex, ag and
     * co in showNextButton.
     */
    public class MyPagerAdapter extends PagerAdapter {

        /**
         * Page 3 views, assigned in instantiateItem case 3 and reassigned whenever that page is
         * built again. Facet n uses the ag_n_ title, left, right, details, slider and percentage
         * fields.
         */
        CATextView ag_1_details;
        CATextView ag_1_left;
        CATextView ag_1_right;
        MySeekBar ag_1_sb;
        CATextView ag_1_scale;
        CATextView ag_1_title;
        CATextView ag_2_details;
        CATextView ag_2_left;
        CATextView ag_2_right;
        MySeekBar ag_2_sb;
        CATextView ag_2_scale;
        CATextView ag_2_title;
        CATextView ag_3_details;
        CATextView ag_3_left;
        CATextView ag_3_right;
        MySeekBar ag_3_sb;
        CATextView ag_3_scale;
        CATextView ag_3_title;
        CATextView ag_4_details;
        CATextView ag_4_left;
        CATextView ag_4_right;
        MySeekBar ag_4_sb;
        CATextView ag_4_scale;
        CATextView ag_4_title;
        CATextView ag_5_details;
        CATextView ag_5_left;
        CATextView ag_5_right;
        MySeekBar ag_5_sb;
        CATextView ag_5_scale;
        CATextView ag_5_title;
        CATextView ag_6_details;
        CATextView ag_6_left;
        CATextView ag_6_right;
        MySeekBar ag_6_sb;
        CATextView ag_6_scale;
        CATextView ag_6_title;
        NestedScrollView ag_PD_main_scroll;
        Button ag_left_button;
        MySeekBar ag_main_sb;
        CATextView ag_main_scale;
        CATextView ag_main_title;
        Button ag_right_button;

        /**
         * Page 4 views, assigned in case 4. This page's right button submits instead of advancing.
         */
        CATextView co_1_details;
        CATextView co_1_left;
        CATextView co_1_right;
        MySeekBar co_1_sb;
        CATextView co_1_scale;
        CATextView co_1_title;
        CATextView co_2_details;
        CATextView co_2_left;
        CATextView co_2_right;
        MySeekBar co_2_sb;
        CATextView co_2_scale;
        CATextView co_2_title;
        CATextView co_3_details;
        CATextView co_3_left;
        CATextView co_3_right;
        MySeekBar co_3_sb;
        CATextView co_3_scale;
        CATextView co_3_title;
        CATextView co_4_details;
        CATextView co_4_left;
        CATextView co_4_right;
        MySeekBar co_4_sb;
        CATextView co_4_scale;
        CATextView co_4_title;
        CATextView co_5_details;
        CATextView co_5_left;
        CATextView co_5_right;
        MySeekBar co_5_sb;
        CATextView co_5_scale;
        CATextView co_5_title;
        CATextView co_6_details;
        CATextView co_6_left;
        CATextView co_6_right;
        MySeekBar co_6_sb;
        CATextView co_6_scale;
        CATextView co_6_title;
        NestedScrollView co_PD_main_scroll;
        /**
         * Also made visible again by onSubmitSFailure after a failed upload.
         */
        Button co_left_button;
        MySeekBar co_main_sb;
        CATextView co_main_scale;
        CATextView co_main_title;
        /**
         * Labelled with the submit string. Its click hides this button and co_left_button, then
         * calls submit.
         */
        Button co_right_button;

        /**
         * Page 2 views, assigned in case 2.
         */
        CATextView ex_1_details;
        CATextView ex_1_left;
        CATextView ex_1_right;
        MySeekBar ex_1_sb;
        CATextView ex_1_scale;
        CATextView ex_1_title;
        CATextView ex_2_details;
        CATextView ex_2_left;
        CATextView ex_2_right;
        MySeekBar ex_2_sb;
        CATextView ex_2_scale;
        CATextView ex_2_title;
        CATextView ex_3_details;
        CATextView ex_3_left;
        CATextView ex_3_right;
        MySeekBar ex_3_sb;
        CATextView ex_3_scale;
        CATextView ex_3_title;
        CATextView ex_4_details;
        CATextView ex_4_left;
        CATextView ex_4_right;
        MySeekBar ex_4_sb;
        CATextView ex_4_scale;
        CATextView ex_4_title;
        CATextView ex_5_details;
        CATextView ex_5_left;
        CATextView ex_5_right;
        MySeekBar ex_5_sb;
        CATextView ex_5_scale;
        CATextView ex_5_title;
        CATextView ex_6_details;
        CATextView ex_6_left;
        CATextView ex_6_right;
        MySeekBar ex_6_sb;
        CATextView ex_6_scale;
        CATextView ex_6_title;
        NestedScrollView ex_PD_main_scroll;
        Button ex_left_button;
        MySeekBar ex_main_sb;
        CATextView ex_main_scale;
        CATextView ex_main_title;
        Button ex_right_button;

        /**
         * Page 1 views, assigned in case 1, which comes last in the switch.
         */
        CATextView ne_1_details;
        CATextView ne_1_left;
        CATextView ne_1_right;
        MySeekBar ne_1_sb;
        CATextView ne_1_scale;
        CATextView ne_1_title;
        CATextView ne_2_details;
        CATextView ne_2_left;
        CATextView ne_2_right;
        MySeekBar ne_2_sb;
        CATextView ne_2_scale;
        CATextView ne_2_title;
        CATextView ne_3_details;
        CATextView ne_3_left;
        CATextView ne_3_right;
        MySeekBar ne_3_sb;
        CATextView ne_3_scale;
        CATextView ne_3_title;
        CATextView ne_4_details;
        CATextView ne_4_left;
        CATextView ne_4_right;
        MySeekBar ne_4_sb;
        CATextView ne_4_scale;
        CATextView ne_4_title;
        CATextView ne_5_details;
        CATextView ne_5_left;
        CATextView ne_5_right;
        MySeekBar ne_5_sb;
        CATextView ne_5_scale;
        CATextView ne_5_title;
        CATextView ne_6_details;
        CATextView ne_6_left;
        CATextView ne_6_right;
        MySeekBar ne_6_sb;
        CATextView ne_6_scale;
        CATextView ne_6_title;
        NestedScrollView ne_PD_main_scroll;
        Button ne_left_button;
        MySeekBar ne_main_sb;
        CATextView ne_main_scale;
        CATextView ne_main_title;
        Button ne_right_button;
        /**
         * Page 0 views, assigned in case 0.
         */
        CATextView op_1_details;
        CATextView op_1_left;
        CATextView op_1_right;
        MySeekBar op_1_sb;
        CATextView op_1_scale;
        CATextView op_1_title;
        CATextView op_2_details;
        CATextView op_2_left;
        CATextView op_2_right;
        MySeekBar op_2_sb;
        CATextView op_2_scale;
        CATextView op_2_title;
        CATextView op_3_details;
        CATextView op_3_left;
        CATextView op_3_right;
        MySeekBar op_3_sb;
        CATextView op_3_scale;
        CATextView op_3_title;
        CATextView op_4_details;
        CATextView op_4_left;
        CATextView op_4_right;
        MySeekBar op_4_sb;
        CATextView op_4_scale;
        CATextView op_4_title;
        CATextView op_5_details;
        CATextView op_5_left;
        CATextView op_5_right;
        MySeekBar op_5_sb;
        CATextView op_5_scale;
        CATextView op_5_title;
        CATextView op_6_details;
        CATextView op_6_left;
        CATextView op_6_right;
        MySeekBar op_6_sb;
        CATextView op_6_scale;
        CATextView op_6_title;
        NestedScrollView op_PD_main_scroll;
        Button op_left_button;
        MySeekBar op_main_sb;
        CATextView op_main_scale;
        CATextView op_main_title;
        Button op_right_button;

        /**
         * Used only to get a LayoutInflater; onCreate passes the activity itself.
         */
        private Context mContext;
        /**
         * Index of the page last reported to pageChanged, starting at 0. showNextButton switches
         * on it.
         */
        int currentPosition = 0;

        public MyPagerAdapter(Context context) {
            mContext = context;
        }

        public void pageChanged(int currentPosition) {
            Log.e("devtag", "pageChanged: " + currentPosition);
            // Only records the index. No button changes here; a button's state changes on the next
            // showNextButton call.
            this.currentPosition = currentPosition;
        }

        /**
         * Enables the current page's right button once both flags are true. On page 2, for
         * example, a drag start sets changedScore; if scrolledToBottom is already true,
         * ex_right_button is enabled at once, and otherwise the scroll listener's call enables it
         * later. No path here disables a button.
         */
        void showNextButton() {
            if (scrolledToBottom && changedScore) {
                // Positions outside 0 to 4 match no case and change nothing.
                switch (currentPosition) {
                    case 0:
                        op_right_button.setEnabled(true);
                        break;
                    case 1:
                        ne_right_button.setEnabled(true);
                        break;
                    case 2:
                        ex_right_button.setEnabled(true);
                        break;
                    case 3:
                        ag_right_button.setEnabled(true);
                        break;
                    case 4:
                        co_right_button.setEnabled(true);
                        break;
                }
            }
        }

        /**
         * One listener instance is shared by the scroll views of all five pages. It works on the
         * view passed in, so it does not need to know which page scrolled.
         */
        NestedScrollView.OnScrollChangeListener onScrollChangeListener = (new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                Log.d(TAG, "onScrollChange: scrolling, 1= " + view.getChildAt(0).getBottom() +
                        ", 2=" + view.getHeight() +
                        " 3=" + view.getScrollY());
                if (view != null) {
                    // Bottom test with 150 px of slack. For a child whose bottom is 2000 with no
                    // padding, in a scroll view 800 high, a scrollY of 1050 gives 800 + 1050 + 150
                    // = 2000, which counts as the bottom. Padding on the child is subtracted from
                    // its bottom, so padding lowers the threshold further.
                    if ((view.getChildAt(0).getBottom() - view.getChildAt(0).getPaddingTop() - view.getChildAt(0).getPaddingBottom())
                            <= (view.getHeight() + view.getScrollY() + 150)) {
                        //scroll view is at bottom
                        Log.d(TAG, "onScrollChange: bottom");

                        // Stays true until the next click clears it, so scrolling back up does not
                        // undo it.
                        scrolledToBottom = true;
                        showNextButton();

                    } else {
                        //scroll view is not at bottom
                        Log.d(TAG, "onScrollChange: not bottom");
                    }
                }
            }
        });

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return object == view;
        }

        @Override
        public int getCount() {
            // Five pages, positions 0 to 4, one per trait.
            return 5;
        }

        /**
         * Inflates one page from the shared layout, fills it for the trait at this position,
         * stores its views in that prefix's fields, adds it to the container and returns it as its
         * own key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout;
            // Page order: openness, neuroticism, extraversion, agreeableness, conscientiousness (submits).
            switch (position) {
                case 0:
                    // Inflated unattached and added to the container just before returning,
                    // because PagerAdapter leaves adding the returned view to instantiateItem.
                    layout = (ViewGroup) inflater.inflate(R.layout.fragment_personality_details_edit, container, false);
                    op_main_title = layout.findViewById(R.id.PD_main_title);
                    op_main_title.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    op_PD_main_scroll = layout.findViewById(R.id.PD_main_scroll);
                    // Every page's scroll view gets this same listener, so reaching the bottom of
                    // any page sets the shared flag.
                    op_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);

                    op_main_title.setText(getString(R.string.openness_title));
                    op_main_title.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    op_main_sb = layout.findViewById(R.id.PD_main_seekbar);
                    op_main_scale = layout.findViewById(R.id.PD_main_scale);
                    op_main_scale.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    // A 0 to 100 range matching the percentage getPersonalityValue produces.
                    op_main_sb.setMax(100);
                    // Tints the thumb and track with the theme color. SRC_ATOP keeps each
                    // drawable's shape and replaces its color.
                    op_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // Page 0's right button advances through next, and its left button goes back
                    // through previous; moveLeft ignores the click on this first page.
                    op_right_button = layout.findViewById(R.id.right_button);
                    op_left_button = layout.findViewById(R.id.left_button);
                    op_right_button.setOnClickListener(next);
                    op_left_button.setOnClickListener(previous);
                    op_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            // The trait slider only updates its percentage label. It has no left
                            // and right labels to swap.
                            op_main_scale.setText(i + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            Log.d(TAG, "onStartTrackingTouch: ---------------------------XXXXXXXX ------------------ Touched.");
                            // Starting a drag counts as a change even if the value ends where it
                            // began.
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 58 stores 0.58 under big5_openness.
                            setPersonalityValue("big5_openness", seekBar.getProgress());
                        }

                    });
                    // Applied after the listener is attached. A stored 0.615 becomes 61 here.
                    op_main_sb.setDefaultProgress(getPersonalityValue("big5_openness"));


                    // Facet 1 of page 0 uses the PD_1_ ids and the key facet_adventurousness.
                    op_1_title = layout.findViewById(R.id.PD_1_title);
                    op_1_title.setText(getString(R.string.openness_adventurousness_title));
                    op_1_sb = layout.findViewById(R.id.PD_1_seekbar);
                    op_1_scale = layout.findViewById(R.id.PD_1_scale);
                    op_1_left = layout.findViewById(R.id.PD_1_left);
                    op_1_details = layout.findViewById(R.id.PD_1_details);
                    // The details start with the _ld text. The listener switches between _ld and
                    // _hd as the value crosses 50.
                    op_1_details.setText(changeText(getString(R.string.openness_adventurousness_ld)));
                    op_1_left.setText(getString(R.string.openness_adventurousness_l));
                    op_1_right = layout.findViewById(R.id.PD_1_right);
                    op_1_right.setText(getString(R.string.openness_adventurousness_h));

                    op_1_sb.setMax(100);
                    op_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            op_1_scale.setText(i + "%");
                            // Above 50, the right label gets the primary color and a 10 px shadow,
                            // the left is dimmed with no shadow (radius 0 removes it) and the _hd
                            // text is shown; 50 or below does the reverse. At 51 the right side is
                            // emphasized, at 50 the left.
                            if (i > 50) {
                                op_1_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_1_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_1_details.setText(changeText(getString(R.string.openness_adventurousness_hd)));
                            } else {
                                op_1_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_1_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_1_details.setText(changeText(getString(R.string.openness_adventurousness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 22 writes 0.22 to facet_adventurousness.
                            setPersonalityValue("facet_adventurousness", seekBar.getProgress());
                        }
                    });

                    // A stored 0.473 becomes 47 here.
                    op_1_sb.setDefaultProgress(getPersonalityValue("facet_adventurousness"));


                    // Facet 2 uses the PD_2_ ids and the key facet_artistic_interests.
                    op_2_title = layout.findViewById(R.id.PD_2_title);
                    op_2_title.setText(getString(R.string.openness_artistic_interests_title));
                    op_2_sb = layout.findViewById(R.id.PD_2_seekbar);
                    op_2_scale = layout.findViewById(R.id.PD_2_scale);
                    op_2_left = layout.findViewById(R.id.PD_2_left);
                    op_2_left.setText(getString(R.string.openness_artistic_interests_l));
                    op_2_right = layout.findViewById(R.id.PD_2_right);
                    op_2_right.setText(getString(R.string.openness_artistic_interests_h));
                    op_2_details = layout.findViewById(R.id.PD_2_details);
                    op_2_details.setText(changeText(getString(R.string.openness_artistic_interests_ld)));

                    op_2_sb.setMax(100);
                    op_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            op_2_scale.setText(i + "%");
                            // At 88, for example, the right label is emphasized and the _hd
                            // artistic-interests text is shown.
                            if (i > 50) {
                                op_2_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_2_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_2_details.setText(changeText(getString(R.string.openness_artistic_interests_hd)));
                            } else {
                                op_2_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_2_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_2_details.setText(changeText(getString(R.string.openness_artistic_interests_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 64 stores 0.64.
                            setPersonalityValue("facet_artistic_interests", seekBar.getProgress());
                        }
                    });
                    // A stored 0.25 becomes exactly 25.
                    op_2_sb.setDefaultProgress(getPersonalityValue("facet_artistic_interests"));

                    // Facet 3 uses the PD_3_ ids and the key facet_emotionality.
                    op_3_title = layout.findViewById(R.id.PD_3_title);
                    op_3_title.setText(getString(R.string.openness_emotionality_title));
                    op_3_sb = layout.findViewById(R.id.PD_3_seekbar);
                    op_3_scale = layout.findViewById(R.id.PD_3_scale);
                    op_3_left = layout.findViewById(R.id.PD_3_left);
                    op_3_left.setText(getString(R.string.openness_emotionality_l));

                    op_3_right = layout.findViewById(R.id.PD_3_right);
                    op_3_details = layout.findViewById(R.id.PD_3_details);
                    op_3_right.setText(getString(R.string.openness_emotionality_h));
                    op_3_sb.setMax(100);
                    op_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // The _ld text is set before the listener, matching a value of 50 or below
                    // until the slider moves.
                    op_3_details.setText(changeText(getString(R.string.openness_emotionality_ld)));
                    op_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            op_3_scale.setText(i + "%");
                            // A value of 50 stays on the low side: left label emphasized, _ld
                            // text.
                            if (i > 50) {
                                op_3_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_3_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_3_details.setText(changeText(getString(R.string.openness_emotionality_hd)));
                            } else {
                                op_3_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_3_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_3_details.setText(changeText(getString(R.string.openness_emotionality_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 9 stores 0.09.
                            setPersonalityValue("facet_emotionality", seekBar.getProgress());
                        }
                    });
                    // A stored 0.999 becomes 99 after truncation, not 100.
                    op_3_sb.setDefaultProgress(getPersonalityValue("facet_emotionality"));

                    // Facet 4 uses the PD_4_ ids and the key facet_imagination.
                    op_4_title = layout.findViewById(R.id.PD_4_title);
                    op_4_title.setText(getString(R.string.openness_imagination_title));
                    op_4_sb = layout.findViewById(R.id.PD_4_seekbar);
                    op_4_scale = layout.findViewById(R.id.PD_4_scale);
                    op_4_left = layout.findViewById(R.id.PD_4_left);
                    op_4_left.setText(getString(R.string.openness_imagination_l));
                    op_4_right = layout.findViewById(R.id.PD_4_right);
                    op_4_right.setText(getString(R.string.openness_imagination_h));
                    op_4_details = layout.findViewById(R.id.PD_4_details);
                    op_4_details.setText(changeText(getString(R.string.openness_imagination_ld)));
                    op_4_sb.setMax(100);
                    op_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            op_4_scale.setText(i + "%");
                            // At 73 the right label and the _hd imagination text are shown; at 12
                            // the left and _ld.
                            if (i > 50) {
                                op_4_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_4_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_4_details.setText(changeText(getString(R.string.openness_imagination_hd)));
                            } else {
                                op_4_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_4_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_4_details.setText(changeText(getString(R.string.openness_imagination_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 100 stores 1.0.
                            setPersonalityValue("facet_imagination", seekBar.getProgress());
                        }
                    });
                    // A stored 0.75 becomes 75.
                    op_4_sb.setDefaultProgress(getPersonalityValue("facet_imagination"));

                    // Facet 5 uses the PD_5_ ids and the key facet_intellect.
                    op_5_title = layout.findViewById(R.id.PD_5_title);
                    op_5_title.setText(getString(R.string.openness_intellect_title));
                    op_5_sb = layout.findViewById(R.id.PD_5_seekbar);
                    op_5_scale = layout.findViewById(R.id.PD_5_scale);
                    op_5_left = layout.findViewById(R.id.PD_5_left);
                    op_5_left.setText(getString(R.string.openness_intellect_l));
                    op_5_right = layout.findViewById(R.id.PD_5_right);
                    op_5_right.setText(getString(R.string.openness_intellect_h));
                    op_5_sb.setMax(100);
                    op_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_5_details = layout.findViewById(R.id.PD_5_details);
                    op_5_details.setText(changeText(getString(R.string.openness_intellect_ld)));
                    op_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            op_5_scale.setText(i + "%");
                            // The details view swaps between the _hd and _ld intellect texts at 51
                            // and 50, each passed through changeText.
                            if (i > 50) {
                                op_5_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_5_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_5_details.setText(changeText(getString(R.string.openness_intellect_hd)));
                            } else {
                                op_5_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_5_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_5_details.setText(changeText(getString(R.string.openness_intellect_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 45 stores 0.45.
                            setPersonalityValue("facet_intellect", seekBar.getProgress());
                        }
                    });
                    // A stored 0.0 gives 0, the same value a missing key produces.
                    op_5_sb.setDefaultProgress(getPersonalityValue("facet_intellect"));


                    // Facet 6 uses the PD_6_ ids and the key facet_liberalism.
                    op_6_title = layout.findViewById(R.id.PD_6_title);
                    op_6_title.setText(getString(R.string.openness_liberalism_title));
                    op_6_sb = layout.findViewById(R.id.PD_6_seekbar);
                    op_6_scale = layout.findViewById(R.id.PD_6_scale);
                    op_6_left = layout.findViewById(R.id.PD_6_left);
                    op_6_left.setText(getString(R.string.openness_liberalism_l));
                    op_6_right = layout.findViewById(R.id.PD_6_right);
                    op_6_right.setText(getString(R.string.openness_liberalism_h));
                    op_6_sb.setMax(100);
                    op_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    op_6_details = layout.findViewById(R.id.PD_6_details);
                    op_6_details.setText(changeText(getString(R.string.openness_liberalism_ld)));
                    op_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            op_6_scale.setText(i + "%");
                            // At 67 the right label is emphasized; dragging back to 50 returns
                            // emphasis to the left.
                            if (i > 50) {
                                op_6_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_6_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_6_details.setText(changeText(getString(R.string.openness_liberalism_hd)));
                            } else {
                                op_6_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                op_6_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                op_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                op_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                op_6_details.setText(changeText(getString(R.string.openness_liberalism_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 31 stores 0.31.
                            setPersonalityValue("facet_liberalism", seekBar.getProgress());
                        }
                    });
                    // A stored 0.5 becomes 50, which is on the low side of the label threshold.
                    op_6_sb.setDefaultProgress(getPersonalityValue("facet_liberalism"));



                    // The same view is added and returned, so isViewFromObject can match it.
                    container.addView(layout);
                    return layout;

                // Position 2 is built here. The order of the cases in the switch does not change
                // which page a position gets.
                case 2:

                    layout = (ViewGroup) inflater.inflate(R.layout.fragment_personality_details_edit, container, false);

                    ex_main_title = layout.findViewById(R.id.PD_main_title);
                    ex_main_title.setText(getString(R.string.extraversion_title));
                    ex_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ex_main_title.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ex_main_sb = layout.findViewById(R.id.PD_main_seekbar);
                    ex_main_scale = layout.findViewById(R.id.PD_main_scale);
                    ex_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ex_main_scale.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ex_PD_main_scroll = layout.findViewById(R.id.PD_main_scroll);
                    // Reaching the bottom of this page's scroll view sets the same shared flag as
                    // on any other page.
                    ex_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);

                    ex_main_sb.setMax(100);
                    ex_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // Like every trait slider, it updates only its percentage label and writes on
                    // drag end.
                    ex_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ex_main_scale.setText(i + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 91 stores 0.91 under big5_extraversion.
                            setPersonalityValue("big5_extraversion", seekBar.getProgress());
                        }
                    });
                    // A stored 0.305 becomes 30 here.
                    ex_main_sb.setDefaultProgress(getPersonalityValue("big5_extraversion"));

                    ex_right_button = layout.findViewById(R.id.right_button);
                    ex_left_button = layout.findViewById(R.id.left_button);
                    // Page 2's right button advances through next, and its left button goes back
                    // through previous.
                    ex_right_button.setOnClickListener(next);
                    ex_left_button.setOnClickListener(previous);

                    // Facet 1 of page 2 uses the PD_1_ ids and the key facet_activity_level.
                    ex_1_title = layout.findViewById(R.id.PD_1_title);
                    ex_1_title.setText(getString(R.string.extraversion_activity_level_title));
                    ex_1_sb = layout.findViewById(R.id.PD_1_seekbar);
                    ex_1_scale = layout.findViewById(R.id.PD_1_scale);
                    ex_1_left = layout.findViewById(R.id.PD_1_left);
                    ex_1_left.setText(getString(R.string.extraversion_activity_level_l));
                    ex_1_right = layout.findViewById(R.id.PD_1_right);
                    ex_1_right.setText(getString(R.string.extraversion_activity_level_h));
                    ex_1_sb.setMax(100);
                    ex_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_1_details = layout.findViewById(R.id.PD_1_details);
                    ex_1_details.setText(changeText(getString(R.string.extraversion_activity_level_ld)));
                    ex_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ex_1_scale.setText(i + "%");
                            // At 75 the right label and the _hd activity-level text are shown.
                            if (i > 50) {
                                ex_1_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_details.setText(changeText(getString(R.string.extraversion_activity_level_hd)));
                            } else {
                                ex_1_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_1_details.setText(changeText(getString(R.string.extraversion_activity_level_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 5 stores 0.05.
                            setPersonalityValue("facet_activity_level", seekBar.getProgress());
                        }
                    });
                    // A stored 0.826 becomes 82.
                    ex_1_sb.setDefaultProgress(getPersonalityValue("facet_activity_level"));

                    // Facet 2 uses the PD_2_ ids and the key facet_assertiveness.
                    ex_2_title = layout.findViewById(R.id.PD_2_title);
                    ex_2_title.setText(getString(R.string.extraversion_assertiveness_title));
                    ex_2_sb = layout.findViewById(R.id.PD_2_seekbar);
                    ex_2_scale = layout.findViewById(R.id.PD_2_scale);
                    ex_2_left = layout.findViewById(R.id.PD_2_left);
                    ex_2_left.setText(getString(R.string.extraversion_assertiveness_l));
                    ex_2_right = layout.findViewById(R.id.PD_2_right);
                    ex_2_right.setText(getString(R.string.extraversion_assertiveness_h));
                    ex_2_sb.setMax(100);
                    ex_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_2_details = layout.findViewById(R.id.PD_2_details);
                    ex_2_details.setText(changeText(getString(R.string.extraversion_assertiveness_ld)));
                    ex_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ex_2_scale.setText(i + "%");
                            // At 50 the left label and _ld text are shown; one more step to 51
                            // flips both.
                            if (i > 50) {
                                ex_2_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_details.setText(changeText(getString(R.string.extraversion_assertiveness_hd)));
                            } else {
                                ex_2_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_2_details.setText(changeText(getString(R.string.extraversion_assertiveness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 57 stores 0.57.
                            setPersonalityValue("facet_assertiveness", seekBar.getProgress());
                        }
                    });
                    // A stored 0.643 becomes 64.
                    ex_2_sb.setDefaultProgress(getPersonalityValue("facet_assertiveness"));

                    // Facet 3 uses the PD_3_ ids and the key facet_cheerfulness.
                    ex_3_title = layout.findViewById(R.id.PD_3_title);
                    ex_3_title.setText(getString(R.string.extraversion_cheerfulness_title));
                    ex_3_sb = layout.findViewById(R.id.PD_3_seekbar);
                    ex_3_scale = layout.findViewById(R.id.PD_3_scale);
                    ex_3_left = layout.findViewById(R.id.PD_3_left);
                    ex_3_left.setText(getString(R.string.extraversion_cheerfulness_l));
                    ex_3_right = layout.findViewById(R.id.PD_3_right);
                    ex_3_right.setText(getString(R.string.extraversion_cheerfulness_h));
                    ex_3_sb.setMax(100);
                    ex_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_3_details = layout.findViewById(R.id.PD_3_details);
                    ex_3_details.setText(changeText(getString(R.string.extraversion_cheerfulness_ld)));
                    ex_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ex_3_scale.setText(i + "%");
                            // At 20 the left label is emphasized and the _ld cheerfulness text is
                            // shown.
                            if (i > 50) {
                                ex_3_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_details.setText(changeText(getString(R.string.extraversion_cheerfulness_hd)));
                            } else {
                                ex_3_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_3_details.setText(changeText(getString(R.string.extraversion_cheerfulness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 80 stores 0.8.
                            setPersonalityValue("facet_cheerfulness", seekBar.getProgress());
                        }
                    });
                    // A stored 0.125 becomes 12.
                    ex_3_sb.setDefaultProgress(getPersonalityValue("facet_cheerfulness"));

                    // Facet 4 uses the PD_4_ ids and the key facet_excitement_seeking.
                    ex_4_title = layout.findViewById(R.id.PD_4_title);
                    ex_4_title.setText(getString(R.string.extraversion_excitement_seeking_title));
                    ex_4_sb = layout.findViewById(R.id.PD_4_seekbar);
                    ex_4_scale = layout.findViewById(R.id.PD_4_scale);
                    ex_4_left = layout.findViewById(R.id.PD_4_left);
                    ex_4_left.setText(getString(R.string.extraversion_excitement_seeking_l));
                    ex_4_right = layout.findViewById(R.id.PD_4_right);
                    ex_4_right.setText(getString(R.string.extraversion_excitement_seeking_h));
                    ex_4_sb.setMax(100);
                    ex_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_4_details = layout.findViewById(R.id.PD_4_details);
                    ex_4_details.setText(changeText(getString(R.string.extraversion_excitement_seeking_ld)));
                    ex_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ex_4_scale.setText(i + "%");
                            // At 99 the right label and the _hd text are shown.
                            if (i > 50) {
                                ex_4_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_details.setText(changeText(getString(R.string.extraversion_excitement_seeking_hd)));
                            } else {
                                ex_4_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_4_details.setText(changeText(getString(R.string.extraversion_excitement_seeking_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 36 stores 0.36.
                            setPersonalityValue("facet_excitement_seeking", seekBar.getProgress());
                        }
                    });
                    // A stored 0.575 becomes 57.
                    ex_4_sb.setDefaultProgress(getPersonalityValue("facet_excitement_seeking"));

                    // Facet 5 uses the PD_5_ ids and the key facet_friendliness.
                    ex_5_title = layout.findViewById(R.id.PD_5_title);
                    ex_5_title.setText(getString(R.string.extraversion_friendliness_title));
                    ex_5_sb = layout.findViewById(R.id.PD_5_seekbar);
                    ex_5_scale = layout.findViewById(R.id.PD_5_scale);
                    ex_5_left = layout.findViewById(R.id.PD_5_left);
                    ex_5_left.setText(getString(R.string.extraversion_friendliness_l));
                    ex_5_right = layout.findViewById(R.id.PD_5_right);
                    ex_5_right.setText(getString(R.string.extraversion_friendliness_h));
                    ex_5_sb.setMax(100);
                    ex_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_5_details = layout.findViewById(R.id.PD_5_details);
                    ex_5_details.setText(changeText(getString(R.string.extraversion_friendliness_ld)));
                    ex_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ex_5_scale.setText(i + "%");
                            // At 62 the right side is emphasized; at 38 the left.
                            if (i > 50) {
                                ex_5_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_details.setText(changeText(getString(R.string.extraversion_friendliness_hd)));
                            } else {
                                ex_5_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_5_details.setText(changeText(getString(R.string.extraversion_friendliness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 70 stores 0.7.
                            setPersonalityValue("facet_friendliness", seekBar.getProgress());
                        }
                    });
                    // A stored 0.418 becomes 41.
                    ex_5_sb.setDefaultProgress(getPersonalityValue("facet_friendliness"));

                    // Facet 6 uses the PD_6_ ids and the key facet_gregariousness.
                    ex_6_title = layout.findViewById(R.id.PD_6_title);
                    ex_6_title.setText(getString(R.string.extraversion_gregariousness_title));
                    ex_6_sb = layout.findViewById(R.id.PD_6_seekbar);
                    ex_6_scale = layout.findViewById(R.id.PD_6_scale);
                    ex_6_left = layout.findViewById(R.id.PD_6_left);
                    ex_6_left.setText(getString(R.string.extraversion_gregariousness_l));
                    ex_6_right = layout.findViewById(R.id.PD_6_right);
                    ex_6_right.setText(getString(R.string.extraversion_gregariousness_h));
                    ex_6_sb.setMax(100);
                    ex_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ex_6_details = layout.findViewById(R.id.PD_6_details);
                    ex_6_details.setText(changeText(getString(R.string.extraversion_gregariousness_ld)));
                    ex_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ex_6_scale.setText(i + "%");
                            // At 0 the left label is emphasized and the _ld text is shown.
                            if (i > 50) {
                                ex_6_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_details.setText(changeText(getString(R.string.extraversion_gregariousness_hd)));
                            } else {
                                ex_6_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ex_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ex_6_details.setText(changeText(getString(R.string.extraversion_gregariousness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 15 stores 0.15.
                            setPersonalityValue("facet_gregariousness", seekBar.getProgress());
                        }
                    });
                    // A stored 1.0 becomes 100, the slider's maximum.
                    ex_6_sb.setDefaultProgress(getPersonalityValue("facet_gregariousness"));

                    // Page 2's view is added and returned as its own key.
                    container.addView(layout);
                    return layout;
                // Position 3 builds the agreeableness page into the ag_ fields.
                case 3:
                    layout = (ViewGroup) inflater.inflate(R.layout.fragment_personality_details_edit, container, false);
                    ag_main_title = layout.findViewById(R.id.PD_main_title);
                    ag_main_title.setText(getString(R.string.agreeableness_title));
                    ag_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ag_main_title.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ag_main_sb = layout.findViewById(R.id.PD_main_seekbar);
                    ag_main_scale = layout.findViewById(R.id.PD_main_scale);
                    ag_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ag_main_scale.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ag_PD_main_scroll = layout.findViewById(R.id.PD_main_scroll);
                    // Reaching the bottom of this page's scroll view sets the same shared flag
                    // used by every page.
                    ag_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);

                    ag_main_sb.setMax(100);
                    ag_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // As on the other pages, the trait slider only shows its percentage and writes
                    // on drag end.
                    ag_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ag_main_scale.setText(i + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 100 stores 1.0 under big5_agreeableness.
                            setPersonalityValue("big5_agreeableness", seekBar.getProgress());
                        }
                    });
                    // A stored 0.0 gives 0, which puts the thumb at the start.
                    ag_main_sb.setDefaultProgress(getPersonalityValue("big5_agreeableness"));


                    ag_right_button = layout.findViewById(R.id.right_button);
                    ag_left_button = layout.findViewById(R.id.left_button);
                    // Page 3's right button advances through next, and its left button goes back
                    // through previous.
                    ag_right_button.setOnClickListener(next);
                    ag_left_button.setOnClickListener(previous);

                    // Facet 1 of page 3 uses the PD_1_ ids and the key facet_altruism.
                    ag_1_title = layout.findViewById(R.id.PD_1_title);
                    ag_1_title.setText(getString(R.string.agreeableness_altruism_title));
                    ag_1_title.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ag_1_sb = layout.findViewById(R.id.PD_1_seekbar);
                    ag_1_scale = layout.findViewById(R.id.PD_1_scale);
                    ag_1_left = layout.findViewById(R.id.PD_1_left);
                    ag_1_left.setText(getString(R.string.agreeableness_altruism_l));
                    ag_1_right = layout.findViewById(R.id.PD_1_right);
                    ag_1_right.setText(getString(R.string.agreeableness_altruism_h));
                    ag_1_sb.setMax(100);
                    ag_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_1_details = layout.findViewById(R.id.PD_1_details);
                    ag_1_details.setText(changeText(getString(R.string.agreeableness_altruism_ld)));
                    ag_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ag_1_scale.setText(i + "%");
                            // At 60 the right label and the _hd altruism text are shown.
                            if (i > 50) {
                                ag_1_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_details.setText(changeText(getString(R.string.agreeableness_altruism_hd)));
                            } else {
                                ag_1_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_1_details.setText(changeText(getString(R.string.agreeableness_altruism_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 34 stores 0.34.
                            setPersonalityValue("facet_altruism", seekBar.getProgress());
                        }
                    });
                    // A stored 0.875 becomes 87.
                    ag_1_sb.setDefaultProgress(getPersonalityValue("facet_altruism"));

                    // Facet 2 uses the PD_2_ ids and the key facet_cooperation.
                    ag_2_title = layout.findViewById(R.id.PD_2_title);
                    ag_2_title.setText(getString(R.string.agreeableness_cooperation_title));
                    ag_2_sb = layout.findViewById(R.id.PD_2_seekbar);
                    ag_2_scale = layout.findViewById(R.id.PD_2_scale);
                    ag_2_left = layout.findViewById(R.id.PD_2_left);
                    ag_2_left.setText(getString(R.string.agreeableness_cooperation_l));
                    ag_2_right = layout.findViewById(R.id.PD_2_right);
                    ag_2_right.setText(getString(R.string.agreeableness_cooperation_h));
                    ag_2_sb.setMax(100);
                    ag_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_2_details = layout.findViewById(R.id.PD_2_details);
                    ag_2_details.setText(changeText(getString(R.string.agreeableness_cooperation_ld)));
                    ag_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ag_2_scale.setText(i + "%");
                            // At 49 the left side is emphasized; at 52 the right.
                            if (i > 50) {
                                ag_2_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_details.setText(changeText(getString(R.string.agreeableness_cooperation_hd)));
                            } else {
                                ag_2_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_2_details.setText(changeText(getString(R.string.agreeableness_cooperation_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 26 stores 0.26.
                            setPersonalityValue("facet_cooperation", seekBar.getProgress());
                        }
                    });
                    // A stored 0.333 becomes 33.
                    ag_2_sb.setDefaultProgress(getPersonalityValue("facet_cooperation"));

                    // Facet 3 uses the PD_3_ ids and the key facet_modesty.
                    ag_3_title = layout.findViewById(R.id.PD_3_title);
                    ag_3_title.setText(getString(R.string.agreeableness_modesty_title));
                    ag_3_sb = layout.findViewById(R.id.PD_3_seekbar);
                    ag_3_scale = layout.findViewById(R.id.PD_3_scale);
                    ag_3_left = layout.findViewById(R.id.PD_3_left);
                    ag_3_left.setText(getString(R.string.agreeableness_modesty_l));
                    ag_3_right = layout.findViewById(R.id.PD_3_right);
                    ag_3_right.setText(getString(R.string.agreeableness_modesty_h));
                    ag_3_sb.setMax(100);
                    ag_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_3_details = layout.findViewById(R.id.PD_3_details);
                    ag_3_details.setText(changeText(getString(R.string.agreeableness_modesty_ld)));
                    ag_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ag_3_scale.setText(i + "%");
                            // At 77 the right label is emphasized and the _hd modesty text is
                            // shown.
                            if (i > 50) {
                                ag_3_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_details.setText(changeText(getString(R.string.agreeableness_modesty_hd)));
                            } else {
                                ag_3_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_3_details.setText(changeText(getString(R.string.agreeableness_modesty_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 48 stores 0.48.
                            setPersonalityValue("facet_modesty", seekBar.getProgress());
                        }
                    });
                    // A stored 0.705 becomes 70.
                    ag_3_sb.setDefaultProgress(getPersonalityValue("facet_modesty"));

                    // Facet 4 uses the PD_4_ ids and the key facet_morality.
                    ag_4_title = layout.findViewById(R.id.PD_4_title);
                    ag_4_title.setText(getString(R.string.agreeableness_morality_title));
                    ag_4_sb = layout.findViewById(R.id.PD_4_seekbar);
                    ag_4_scale = layout.findViewById(R.id.PD_4_scale);
                    ag_4_left = layout.findViewById(R.id.PD_4_left);
                    ag_4_left.setText(getString(R.string.agreeableness_morality_l));
                    ag_4_right = layout.findViewById(R.id.PD_4_right);
                    ag_4_right.setText(getString(R.string.agreeableness_morality_h));
                    ag_4_sb.setMax(100);
                    ag_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_4_details = layout.findViewById(R.id.PD_4_details);
                    ag_4_details.setText(changeText(getString(R.string.agreeableness_morality_ld)));
                    ag_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ag_4_scale.setText(i + "%");
                            // At 10 the left label is emphasized and the _ld morality text is
                            // shown.
                            if (i > 50) {
                                ag_4_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_details.setText(changeText(getString(R.string.agreeableness_morality_hd)));
                            } else {
                                ag_4_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_4_details.setText(changeText(getString(R.string.agreeableness_morality_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 83 stores 0.83.
                            setPersonalityValue("facet_morality", seekBar.getProgress());
                        }
                    });
                    // A stored 0.562 becomes 56.
                    ag_4_sb.setDefaultProgress(getPersonalityValue("facet_morality"));

                    // Facet 5 uses the PD_5_ ids and the key facet_sympathy.
                    ag_5_title = layout.findViewById(R.id.PD_5_title);
                    ag_5_title.setText(getString(R.string.agreeableness_sympathy_title));
                    ag_5_sb = layout.findViewById(R.id.PD_5_seekbar);
                    ag_5_scale = layout.findViewById(R.id.PD_5_scale);
                    ag_5_left = layout.findViewById(R.id.PD_5_left);
                    ag_5_left.setText(getString(R.string.agreeableness_sympathy_l));
                    ag_5_right = layout.findViewById(R.id.PD_5_right);
                    ag_5_right.setText(getString(R.string.agreeableness_sympathy_h));
                    ag_5_sb.setMax(100);
                    ag_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_5_details = layout.findViewById(R.id.PD_5_details);
                    ag_5_details.setText(changeText(getString(R.string.agreeableness_sympathy_ld)));
                    ag_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ag_5_scale.setText(i + "%");
                            // At 55 the right side is emphasized; at 50 or below the left.
                            if (i > 50) {
                                ag_5_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_details.setText(changeText(getString(R.string.agreeableness_sympathy_hd)));
                            } else {
                                ag_5_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_5_details.setText(changeText(getString(R.string.agreeableness_sympathy_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 61 stores 0.61.
                            setPersonalityValue("facet_sympathy", seekBar.getProgress());
                        }
                    });
                    // A stored 0.195 becomes 19.
                    ag_5_sb.setDefaultProgress(getPersonalityValue("facet_sympathy"));

                    // Facet 6 uses the PD_6_ ids and the key facet_trust.
                    ag_6_title = layout.findViewById(R.id.PD_6_title);
                    ag_6_title.setText(getString(R.string.agreeableness_trust_title));
                    ag_6_sb = layout.findViewById(R.id.PD_6_seekbar);
                    ag_6_scale = layout.findViewById(R.id.PD_6_scale);
                    ag_6_left = layout.findViewById(R.id.PD_6_left);
                    ag_6_left.setText(getString(R.string.agreeableness_trust_l));
                    ag_6_right = layout.findViewById(R.id.PD_6_right);
                    ag_6_right.setText(getString(R.string.agreeableness_trust_h));
                    ag_6_sb.setMax(100);
                    ag_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ag_6_details = layout.findViewById(R.id.PD_6_details);
                    ag_6_details.setText(changeText(getString(R.string.agreeableness_trust_ld)));
                    ag_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ag_6_scale.setText(i + "%");
                            // At 95 the right label and the _hd trust text are shown.
                            if (i > 50) {
                                ag_6_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_details.setText(changeText(getString(R.string.agreeableness_trust_hd)));
                            } else {
                                ag_6_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ag_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ag_6_details.setText(changeText(getString(R.string.agreeableness_trust_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 3 stores 0.03.
                            setPersonalityValue("facet_trust", seekBar.getProgress());
                        }
                    });
                    // A stored 0.444 becomes 44.
                    ag_6_sb.setDefaultProgress(getPersonalityValue("facet_trust"));


                    // Page 3's view is added and returned as its own key.
                    container.addView(layout);
                    return layout;
                // Position 4 builds the conscientiousness page, the only page whose right button
                // submits.
                case 4:
                    layout = (ViewGroup) inflater.inflate(R.layout.fragment_personality_details_edit, container, false);
                    co_main_title = layout.findViewById(R.id.PD_main_title);
                    co_main_title.setText(getString(R.string.conscientiousness_title));
                    co_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    co_main_title.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    co_main_sb = layout.findViewById(R.id.PD_main_seekbar);
                    co_main_scale = layout.findViewById(R.id.PD_main_scale);
                    co_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    co_main_scale.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    co_PD_main_scroll = layout.findViewById(R.id.PD_main_scroll);
                    // Reaching the bottom of this page's scroll view sets the shared flag; on this
                    // page it gates the submit button.
                    co_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);

                    co_main_sb.setMax(100);
                    co_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // The trait slider only updates its percentage label and writes on drag end.
                    co_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            co_main_scale.setText(i + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 68 stores 0.68 under big5_conscientiousness.
                            setPersonalityValue("big5_conscientiousness", seekBar.getProgress());
                        }
                    });
                    // A stored 0.915 becomes 91.
                    co_main_sb.setDefaultProgress(getPersonalityValue("big5_conscientiousness"));

                    co_right_button = layout.findViewById(R.id.right_button);
                    co_left_button = layout.findViewById(R.id.left_button);
                    // The right button is relabelled with the submit string, so this page's right
                    // button reads differently from the others.
                    co_right_button.setText(getString(R.string.submit));
                    // Unlike pages 0 to 3, this right button gets its own listener instead of
                    // next, so the gating flags are not cleared here. showNextButton's case 4
                    // still gates it.
                    co_right_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        // Both buttons are hidden before submit() runs. A view set to GONE
                        // receives no clicks, so a second tap cannot start another submit or leave
                        // the page while it runs. A failed upload shows them again.
                        co_left_button.setVisibility(View.GONE);
                        co_right_button.setVisibility(View.GONE);
                        submit();
                        }
                    });
                    // The left button keeps the shared previous handler, so the user can go back
                    // before submitting.
                    co_left_button.setOnClickListener(previous);

                    // Facet 1 of page 4 uses the PD_1_ ids and the key facet_achievement_striving.
                    co_1_title = layout.findViewById(R.id.PD_1_title);
                    co_1_title.setText(getString(R.string.conscientiousness_achievement_striving_title));
                    co_1_sb = layout.findViewById(R.id.PD_1_seekbar);
                    co_1_scale = layout.findViewById(R.id.PD_1_scale);
                    co_1_left = layout.findViewById(R.id.PD_1_left);
                    co_1_left.setText(getString(R.string.conscientiousness_achievement_striving_l));
                    co_1_right = layout.findViewById(R.id.PD_1_right);
                    co_1_right.setText(getString(R.string.conscientiousness_achievement_striving_h));
                    co_1_sb.setMax(100);
                    co_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_1_details = layout.findViewById(R.id.PD_1_details);
                    co_1_details.setText(changeText(getString(R.string.conscientiousness_achievement_striving_ld)));
                    co_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            co_1_scale.setText(i + "%");
                            // At 58 the right label and the _hd achievement-striving text are
                            // shown.
                            if (i > 50) {
                                co_1_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_1_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_1_details.setText(changeText(getString(R.string.conscientiousness_achievement_striving_hd)));
                            } else {
                                co_1_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_1_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_1_details.setText(changeText(getString(R.string.conscientiousness_achievement_striving_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 74 stores 0.74.
                            setPersonalityValue("facet_achievement_striving", seekBar.getProgress());
                        }
                    });
                    // A stored 0.385 becomes 38.
                    co_1_sb.setDefaultProgress(getPersonalityValue("facet_achievement_striving"));


                    // Facet 2 uses the PD_2_ ids and the key facet_cautiousness.
                    co_2_title = layout.findViewById(R.id.PD_2_title);
                    co_2_title.setText(getString(R.string.conscientiousness_cautiousness_title));
                    co_2_sb = layout.findViewById(R.id.PD_2_seekbar);
                    co_2_scale = layout.findViewById(R.id.PD_2_scale);
                    co_2_left = layout.findViewById(R.id.PD_2_left);
                    co_2_left.setText(getString(R.string.conscientiousness_cautiousness_l));
                    co_2_right = layout.findViewById(R.id.PD_2_right);
                    co_2_right.setText(getString(R.string.conscientiousness_cautiousness_h));
                    co_2_sb.setMax(100);
                    co_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_2_details = layout.findViewById(R.id.PD_2_details);
                    co_2_details.setText(changeText(getString(R.string.conscientiousness_cautiousness_ld)));
                    co_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            co_2_scale.setText(i + "%");
                            // At 50 the left side is emphasized; the flip to the right side
                            // happens at 51.
                            if (i > 50) {
                                co_2_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_2_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_2_details.setText(changeText(getString(R.string.conscientiousness_cautiousness_hd)));
                            } else {
                                co_2_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_2_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_2_details.setText(changeText(getString(R.string.conscientiousness_cautiousness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();;
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 19 stores 0.19.
                            setPersonalityValue("facet_cautiousness", seekBar.getProgress());
                        }
                    });
                    // A stored 0.655 becomes 65.
                    co_2_sb.setDefaultProgress(getPersonalityValue("facet_cautiousness"));

                    // Facet 3 uses the PD_3_ ids and the key facet_dutifulness.
                    co_3_title = layout.findViewById(R.id.PD_3_title);
                    co_3_title.setText(getString(R.string.conscientiousness_dutifulness_title));
                    co_3_sb = layout.findViewById(R.id.PD_3_seekbar);
                    co_3_scale = layout.findViewById(R.id.PD_3_scale);
                    co_3_left = layout.findViewById(R.id.PD_3_left);
                    co_3_left.setText(getString(R.string.conscientiousness_dutifulness_l));
                    co_3_right = layout.findViewById(R.id.PD_3_right);
                    co_3_right.setText(getString(R.string.conscientiousness_dutifulness_h));
                    co_3_sb.setMax(100);
                    co_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_3_details = layout.findViewById(R.id.PD_3_details);
                    co_3_details.setText(changeText(getString(R.string.conscientiousness_dutifulness_ld)));
                    co_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            co_3_scale.setText(i + "%");
                            // At 86 the right label is emphasized and the _hd dutifulness text is
                            // shown.
                            if (i > 50) {
                                co_3_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_3_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_3_details.setText(changeText(getString(R.string.conscientiousness_dutifulness_hd)));
                            } else {
                                co_3_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_3_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_3_details.setText(changeText(getString(R.string.conscientiousness_dutifulness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 52 stores 0.52.
                            setPersonalityValue("facet_dutifulness", seekBar.getProgress());
                        }
                    });
                    // A stored 0.275 becomes 27.
                    co_3_sb.setDefaultProgress(getPersonalityValue("facet_dutifulness"));

                    // Facet 4 uses the PD_4_ ids and the key facet_orderliness.
                    co_4_title = layout.findViewById(R.id.PD_4_title);
                    co_4_title.setText(getString(R.string.conscientiousness_orderliness_title));
                    co_4_sb = layout.findViewById(R.id.PD_4_seekbar);
                    co_4_scale = layout.findViewById(R.id.PD_4_scale);
                    co_4_left = layout.findViewById(R.id.PD_4_left);
                    co_4_left.setText(getString(R.string.conscientiousness_orderliness_l));
                    co_4_right = layout.findViewById(R.id.PD_4_right);
                    co_4_right.setText(getString(R.string.conscientiousness_orderliness_h));
                    co_4_sb.setMax(100);
                    co_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_4_details = layout.findViewById(R.id.PD_4_details);
                    co_4_details.setText(changeText(getString(R.string.conscientiousness_orderliness_ld)));
                    co_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            co_4_scale.setText(i + "%");
                            // At 14 the left label and the _ld orderliness text are shown.
                            if (i > 50) {
                                co_4_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_4_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_4_details.setText(changeText(getString(R.string.conscientiousness_orderliness_hd)));
                            } else {
                                co_4_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_4_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_4_details.setText(changeText(getString(R.string.conscientiousness_orderliness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 66 stores 0.66.
                            setPersonalityValue("facet_orderliness", seekBar.getProgress());
                        }
                    });
                    // A stored 0.725 becomes 72.
                    co_4_sb.setDefaultProgress(getPersonalityValue("facet_orderliness"));

                    // Facet 5 uses the PD_5_ ids and the key facet_self_discipline.
                    co_5_title = layout.findViewById(R.id.PD_5_title);
                    co_5_title.setText(getString(R.string.conscientiousness_self_discipline_title));
                    co_5_sb = layout.findViewById(R.id.PD_5_seekbar);
                    co_5_scale = layout.findViewById(R.id.PD_5_scale);
                    co_5_left = layout.findViewById(R.id.PD_5_left);
                    co_5_left.setText(getString(R.string.conscientiousness_self_discipline_l));
                    co_5_right = layout.findViewById(R.id.PD_5_right);
                    co_5_right.setText(getString(R.string.conscientiousness_self_discipline_h));
                    co_5_sb.setMax(100);
                    co_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_5_details = layout.findViewById(R.id.PD_5_details);
                    co_5_details.setText(changeText(getString(R.string.conscientiousness_self_discipline_ld)));
                    co_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            co_5_scale.setText(i + "%");
                            // At 71 the right side is emphasized; at 29 the left.
                            if (i > 50) {
                                co_5_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_5_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_5_details.setText(changeText(getString(R.string.conscientiousness_self_discipline_hd)));
                            } else {
                                co_5_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_5_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_5_details.setText(changeText(getString(R.string.conscientiousness_self_discipline_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 40 stores 0.4.
                            setPersonalityValue("facet_self_discipline", seekBar.getProgress());
                        }
                    });
                    // A stored 0.537 becomes 53.
                    co_5_sb.setDefaultProgress(getPersonalityValue("facet_self_discipline"));

                    // Facet 6 uses the PD_6_ ids and the key facet_self_efficacy.
                    co_6_title = layout.findViewById(R.id.PD_6_title);
                    co_6_title.setText(getString(R.string.conscientiousness_self_efficacy_title));
                    co_6_sb = layout.findViewById(R.id.PD_6_seekbar);
                    co_6_scale = layout.findViewById(R.id.PD_6_scale);
                    co_6_left = layout.findViewById(R.id.PD_6_left);
                    co_6_left.setText(getString(R.string.conscientiousness_self_efficacy_l));
                    co_6_right = layout.findViewById(R.id.PD_6_right);
                    co_6_right.setText(getString(R.string.conscientiousness_self_efficacy_h));
                    co_6_sb.setMax(100);
                    co_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    co_6_details = layout.findViewById(R.id.PD_6_details);
                    co_6_details.setText(changeText(getString(R.string.conscientiousness_self_efficacy_ld)));
                    co_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            co_6_scale.setText(i + "%");
                            // At 100 the right label and the _hd self-efficacy text are shown.
                            if (i > 50) {
                                co_6_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_6_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_6_details.setText(changeText(getString(R.string.conscientiousness_self_efficacy_hd)));
                            } else {
                                co_6_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                co_6_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                co_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                co_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                co_6_details.setText(changeText(getString(R.string.conscientiousness_self_efficacy_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 88 stores 0.88.
                            setPersonalityValue("facet_self_efficacy", seekBar.getProgress());
                        }
                    });
                    // A stored 0.165 becomes 16.
                    co_6_sb.setDefaultProgress(getPersonalityValue("facet_self_efficacy"));



                    // Page 4's view is added and returned as its own key.
                    container.addView(layout);
                    return layout;

                // Position 1 comes last in the switch. Its titles use the emotional_ strings,
                // while the trait slider writes big5_neuroticism.
                case 1:
                    layout = (ViewGroup) inflater.inflate(R.layout.fragment_personality_details_edit, container, false);
                    ne_main_title = layout.findViewById(R.id.PD_main_title);
                    ne_main_title.setText(getString(R.string.emotional_title));
                    ne_main_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ne_main_title.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ne_main_sb = layout.findViewById(R.id.PD_main_seekbar);
                    ne_main_scale = layout.findViewById(R.id.PD_main_scale);
                    ne_main_scale.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    ne_main_scale.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                    ne_PD_main_scroll = layout.findViewById(R.id.PD_main_scroll);
                    // Reaching the bottom of this page's scroll view sets the shared flag for page
                    // 1's right button.
                    ne_PD_main_scroll.setOnScrollChangeListener(onScrollChangeListener);

                    ne_main_sb.setMax(100);
                    ne_main_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_main_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    // The trait slider only updates its percentage label and writes on drag end.
                    ne_main_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ne_main_scale.setText(i + "%");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 27 stores 0.27 under big5_neuroticism.
                            setPersonalityValue("big5_neuroticism", seekBar.getProgress());
                        }
                    });
                    // A stored 0.405 becomes 40.
                    ne_main_sb.setDefaultProgress(getPersonalityValue("big5_neuroticism"));


                    ne_right_button = layout.findViewById(R.id.right_button);
                    ne_left_button = layout.findViewById(R.id.left_button);
                    // Page 1's right button advances through next, and its left button goes back
                    // through previous.
                    ne_right_button.setOnClickListener(next);
                    ne_left_button.setOnClickListener(previous);

                    // Facet 1 of page 1 uses the PD_1_ ids and the key facet_anger.
                    ne_1_title = layout.findViewById(R.id.PD_1_title);
                    ne_1_title.setText(getString(R.string.emotional_anger_title));
                    ne_1_sb = layout.findViewById(R.id.PD_1_seekbar);
                    ne_1_scale = layout.findViewById(R.id.PD_1_scale);
                    ne_1_left = layout.findViewById(R.id.PD_1_left);
                    ne_1_left.setText(getString(R.string.emotional_anger_l));
                    ne_1_right = layout.findViewById(R.id.PD_1_right);
                    ne_1_right.setText(getString(R.string.emotional_anger_h));
                    ne_1_sb.setMax(100);
                    ne_1_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_1_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_1_details = layout.findViewById(R.id.PD_1_details);
                    ne_1_details.setText(changeText(getString(R.string.emotional_anger_ld)));
                    ne_1_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ne_1_scale.setText(i + "%");
                            // At 63 the right label and the _hd anger text are shown; at 50 the
                            // left and _ld.
                            if (i > 50) {
                                ne_1_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_details.setText(changeText(getString(R.string.emotional_anger_hd)));
                            } else {
                                ne_1_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_1_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_1_details.setText(changeText(getString(R.string.emotional_anger_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 12 stores 0.12.
                            setPersonalityValue("facet_anger", seekBar.getProgress());
                        }
                    });
                    // A stored 0.845 becomes 84.
                    ne_1_sb.setDefaultProgress(getPersonalityValue("facet_anger"));


                    // Facet 2 uses the PD_2_ ids and the key facet_anxiety.
                    ne_2_title = layout.findViewById(R.id.PD_2_title);
                    ne_2_title.setText(getString(R.string.emotional_anxiety_title));
                    ne_2_sb = layout.findViewById(R.id.PD_2_seekbar);
                    ne_2_scale = layout.findViewById(R.id.PD_2_scale);
                    ne_2_left = layout.findViewById(R.id.PD_2_left);
                    ne_2_left.setText(getString(R.string.emotional_anxiety_l));
                    ne_2_right = layout.findViewById(R.id.PD_2_right);
                    ne_2_right.setText(getString(R.string.emotional_anxiety_h));
                    ne_2_sb.setMax(100);
                    ne_2_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_2_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_2_details = layout.findViewById(R.id.PD_2_details);
                    ne_2_details.setText(changeText(getString(R.string.emotional_anxiety_ld)));
                    ne_2_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ne_2_scale.setText(i + "%");
                            // At 44 the left side is emphasized and the _ld anxiety text is shown.
                            if (i > 50) {
                                ne_2_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_details.setText(changeText(getString(R.string.emotional_anxiety_hd)));
                            } else {
                                ne_2_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_2_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_2_details.setText(changeText(getString(R.string.emotional_anxiety_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 93 stores 0.93.
                            setPersonalityValue("facet_anxiety", seekBar.getProgress());
                        }
                    });
                    // A stored 0.215 becomes 21.
                    ne_2_sb.setDefaultProgress(getPersonalityValue("facet_anxiety"));


                    // Facet 3 uses the PD_3_ ids and the key facet_depression.
                    ne_3_title = layout.findViewById(R.id.PD_3_title);
                    ne_3_title.setText(getString(R.string.emotional_depression_title));
                    ne_3_sb = layout.findViewById(R.id.PD_3_seekbar);
                    ne_3_scale = layout.findViewById(R.id.PD_3_scale);
                    ne_3_left = layout.findViewById(R.id.PD_3_left);
                    ne_3_left.setText(getString(R.string.emotional_depression_l));
                    ne_3_right = layout.findViewById(R.id.PD_3_right);
                    ne_3_right.setText(getString(R.string.emotional_depression_h));
                    ne_3_sb.setMax(100);
                    ne_3_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_3_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_3_details = layout.findViewById(R.id.PD_3_details);
                    ne_3_details.setText(changeText(getString(R.string.emotional_depression_ld)));
                    ne_3_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ne_3_scale.setText(i + "%");
                            // At 51 the right label and the _hd depression text are shown.
                            if (i > 50) {
                                ne_3_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_details.setText(changeText(getString(R.string.emotional_depression_hd)));
                            } else {
                                ne_3_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_3_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_3_details.setText(changeText(getString(R.string.emotional_depression_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 50 stores 0.5.
                            setPersonalityValue("facet_depression", seekBar.getProgress());
                        }
                    });
                    // A stored 0.605 becomes 60.
                    ne_3_sb.setDefaultProgress(getPersonalityValue("facet_depression"));


                    // Facet 4 uses the PD_4_ ids and the key facet_immoderation.
                    ne_4_title = layout.findViewById(R.id.PD_4_title);
                    ne_4_title.setText(getString(R.string.emotional_immoderation_title));
                    ne_4_sb = layout.findViewById(R.id.PD_4_seekbar);
                    ne_4_scale = layout.findViewById(R.id.PD_4_scale);
                    ne_4_left = layout.findViewById(R.id.PD_4_left);
                    ne_4_left.setText(getString(R.string.emotional_immoderation_l));
                    ne_4_right = layout.findViewById(R.id.PD_4_right);
                    ne_4_right.setText(getString(R.string.emotional_immoderation_h));
                    ne_4_sb.setMax(100);
                    ne_4_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_4_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_4_details = layout.findViewById(R.id.PD_4_details);
                    ne_4_details.setText(changeText(getString(R.string.emotional_immoderation_ld)));
                    ne_4_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ne_4_scale.setText(i + "%");
                            // At 81 the right side is emphasized; at 18 the left.
                            if (i > 50) {
                                ne_4_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_details.setText(changeText(getString(R.string.emotional_immoderation_hd)));
                            } else {
                                ne_4_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_4_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_4_details.setText(changeText(getString(R.string.emotional_immoderation_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 29 stores 0.29.
                            setPersonalityValue("facet_immoderation", seekBar.getProgress());
                        }
                    });
                    // A stored 0.935 becomes 93.
                    ne_4_sb.setDefaultProgress(getPersonalityValue("facet_immoderation"));


                    // Facet 5 uses the PD_5_ ids and the key facet_self_consciousness.
                    ne_5_title = layout.findViewById(R.id.PD_5_title);
                    ne_5_title.setText(getString(R.string.emotional_self_consciousness_title));
                    ne_5_sb = layout.findViewById(R.id.PD_5_seekbar);
                    ne_5_scale = layout.findViewById(R.id.PD_5_scale);
                    ne_5_left = layout.findViewById(R.id.PD_5_left);
                    ne_5_left.setText(getString(R.string.emotional_self_consciousness_l));
                    ne_5_right = layout.findViewById(R.id.PD_5_right);
                    ne_5_right.setText(getString(R.string.emotional_self_consciousness_h));
                    ne_5_sb.setMax(100);
                    ne_5_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_5_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_5_details = layout.findViewById(R.id.PD_5_details);
                    ne_5_details.setText(changeText(getString(R.string.emotional_self_consciousness_ld)));
                    ne_5_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ne_5_scale.setText(i + "%");
                            // At 35 the left label and the _ld self-consciousness text are shown.
                            if (i > 50) {
                                ne_5_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_details.setText(changeText(getString(R.string.emotional_self_consciousness_hd)));
                            } else {
                                ne_5_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_5_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_5_details.setText(changeText(getString(R.string.emotional_self_consciousness_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 69 stores 0.69.
                            setPersonalityValue("facet_self_consciousness", seekBar.getProgress());
                        }
                    });
                    // A stored 0.315 becomes 31.
                    ne_5_sb.setDefaultProgress(getPersonalityValue("facet_self_consciousness"));


                    // Facet 6 uses the PD_6_ ids and the key facet_vulnerability.
                    ne_6_title = layout.findViewById(R.id.PD_6_title);
                    ne_6_title.setText(getString(R.string.emotional_vulnerability_title));
                    ne_6_sb = layout.findViewById(R.id.PD_6_seekbar);
                    ne_6_scale = layout.findViewById(R.id.PD_6_scale);
                    ne_6_left = layout.findViewById(R.id.PD_6_left);
                    ne_6_left.setText(getString(R.string.emotional_vulnerability_l));
                    ne_6_right = layout.findViewById(R.id.PD_6_right);
                    ne_6_right.setText(getString(R.string.emotional_vulnerability_h));
                    ne_6_sb.setMax(100);
                    ne_6_sb.getThumb().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_6_sb.getProgressDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    ne_6_details = layout.findViewById(R.id.PD_6_details);
                    ne_6_details.setText(changeText(getString(R.string.emotional_vulnerability_ld)));
                    ne_6_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            ne_6_scale.setText(i + "%");
                            // At 90 the right label and the _hd vulnerability text are shown.
                            if (i > 50) {
                                ne_6_left.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_right.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_left.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_right.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_details.setText(changeText(getString(R.string.emotional_vulnerability_hd)));
                            } else {
                                ne_6_right.setShadowLayer(0.0f, 0, 0, ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_left.setShadowLayer(10.0f, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_right.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                                ne_6_left.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                                ne_6_details.setText(changeText(getString(R.string.emotional_vulnerability_ld)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            changedScore = true;
                            showNextButton();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A drag ending at 8 stores 0.08.
                            setPersonalityValue("facet_vulnerability", seekBar.getProgress());
                        }
                    });
                    // A stored 0.785 becomes 78.
                    ne_6_sb.setDefaultProgress(getPersonalityValue("facet_vulnerability"));

                    // Page 1's view is added and returned as its own key.
                    container.addView(layout);
                    return layout;

            }

            // Reached only for positions outside 0 to 4. It produces a page from the same layout
            // with nothing bound, still added and returned so the pager has a view for it.
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_personality_details_edit, container, false);
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view. The cast needs the layout's root to be a LinearLayout. With
            // the offscreen limit of five set in onCreate, every page stays in range, so page
            // changes alone do not remove any page.
            container.removeView((LinearLayout) object);
        }
    }

}
