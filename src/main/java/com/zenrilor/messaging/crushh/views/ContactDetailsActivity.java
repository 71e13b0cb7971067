package com.zenrilor.messaging.crushh.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.view.InsufficientCreditsDialog;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.personality.PersonalityActivity;

/**
 * The profile of one number, the contact of the "EXTRA_CONTACT_NUMBER" extra or, without it, the
 * user's own. ContactDetailsActivityFragment shows it in content_frame (graphs, tags, avatar and
 * the Mei actions); this activity runs what the fragment asks of it: the tag selector, the
 * personality screen, the ball animation while a request runs, the picture picked for the avatar
 * and the insufficient-credits dialog. The open screen is reachable through getInstance while it
 * lives. The result is RESULT_OK once credits were spent or earned here.
 */
public class ContactDetailsActivity extends CACompatActivity implements
        ContactDetailsActivityFragment.OnFragmentInteractionListener,
        TagSelectorFragment2.OnFragmentInteractionListener {

    private static final String FRAGMENT_TAG = "contact_details_fragment";

    /**
     * The picker request codes the fragment uses: a saved contact's photo, the own profile's.
     */
    private static final int PICK_CONTACT_PICTURE = 25;
    private static final int PICK_PROFILE_PICTURE = 27;

    /**
     * The request code of the "Ask Mei" screen opened by the fragment.
     */
    private static final int ASK_MEI_REQUEST_CODE = 36;

    private static ContactDetailsActivity sInstance;
    private static ContactDetailsActivityFragment sDetailsInstance;

    public InsufficientCreditsDialog insufficientCreditsDialog;

    private TagDataHandler mTagHandler;
    private String mNumber;
    private boolean mProcessing = false;

    /**
     * The profile screen that is open, or null.
     */
    public static ContactDetailsActivity getInstance() {
        return sInstance;
    }

    public static void setDetailsInstance(ContactDetailsActivityFragment fragment) {
        sDetailsInstance = fragment;
    }

    /**
     * Explains what tags are and who sees them.
     */
    public static void showTagsHelp(CACompatActivity context) {
        if (context == null || context.isFinishing()) {
            return;
        }
        CADialog dialog = new CADialog();
        dialog.setContext(context);
        dialog.setTitle(context.getString(R.string.tags_help_title));
        dialog.setMessage(context.getString(R.string.tags_explainer));
        dialog.setPositiveButton(R.string.got_it, null);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.activity_fragment);
        setTitle(R.string.title_activity_contact_details);
        setTitleCentered();
        showBackButton(true);
        showTokenBalance(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN), false);
        setResult(RESULT_CANCELED, new Intent());

        insufficientCreditsDialog = new InsufficientCreditsDialog(this);
        insufficientCreditsDialog.loadAd();
        insufficientCreditsDialog.addListener(new GeneralResponseListener() {
            @Override
            public void onSuccess(String result) {
                updateTransactionBalance("Contact Details Rewarded Videos");
                setResult(RESULT_OK, new Intent());
            }

            @Override
            public void onFailure(String error) {
            }
        });

        mNumber = numberOf(getIntent());
        // The handler keeps TagDataHandler.userPhone, which the fragment's first load reads.
        getTagHandler();
        // After recreation the fragment manager has restored the details already.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            showDetails();
        }
    }

    /**
     * The number of the intent, or the account's own number for the user's profile.
     */
    private static String numberOf(Intent intent) {
        String number = intent.getStringExtra("EXTRA_CONTACT_NUMBER");
        if (number == null || number.isEmpty()) {
            number = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        }
        return number;
    }

    private void showDetails() {
        ContactDetailsActivityFragment fragment = ContactDetailsActivityFragment.newInstance(this,
                Contact.get(mNumber, false, true));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Shows the profile of the intent's number again from scratch, as when the server has just
     * learnt of the contact.
     */
    public void refresh(Intent intent) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        setIntent(intent);
        mNumber = numberOf(intent);
        showDetails();
    }

    /**
     * The tag choices are loaded when the handler is first made.
     */
    public TagDataHandler getTagHandler() {
        if (mTagHandler == null) {
            mTagHandler = new TagDataHandler();
        }
        return mTagHandler;
    }

    /**
     * True while a Mei request started from this screen runs, from the start of the ball
     * animation until its end.
     */
    public boolean isProcessing() {
        return mProcessing;
    }

    @Override
    public void startBallViewAnimation() {
        mProcessing = true;
        super.startBallViewAnimation();
    }

    @Override
    public void stopBallLineAnimation() {
        mProcessing = false;
        super.stopBallLineAnimation();
    }

    /**
     * A contact's personality arrived: number, name, the personality JSON and the contact's user
     * id; isLocal for one read from storage.
     */
    public void onFeedBackSuccess(String number, String name, String personalityData, int userId, boolean isLocal) {
        onFeedBackSuccess(number, name, personalityData, true, userId, isLocal);
    }

    /**
     * Opens the personality screen. For a contact, message is the contact's number; for the
     * user's own personality only the data counts.
     */
    public void onFeedBackSuccess(String message, String name, String personalityData, boolean isFriendsData, int userId, boolean isLocal) {
        stopBallLineAnimation();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Intent intent = new Intent(this, PersonalityActivity.class);
        if (isFriendsData) {
            intent.putExtra("isFriendsData", true);
            intent.putExtra("friendsData", personalityData);
            intent.putExtra("friendsNumber", message);
            intent.putExtra("friendsName", name);
            intent.putExtra("friendsUserId", userId);
        } else {
            intent.putExtra("myData", personalityData);
            intent.putExtra("uploadAgain", true);
        }
        intent.putExtra("isLocal", isLocal);
        startActivityForResult(intent, Constants.PERSONALITY_REQUEST_CODE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Stops the animation and shows the message; a shortage of credits, recognised by its text,
     * opens the insufficient-credits dialog as well.
     */
    public void onFeedBackFailed(String message) {
        stopBallLineAnimation();
        if (isFinishing() || isDestroyed() || message == null) {
            return;
        }
        if (message.contains(getString(R.string.insufficient_mei_credits))) {
            insufficientCreditsDialog.showInsufficientDialog();
        }
        Console.showSnackBar(this, message, 5, true, null, null);
    }

    @Override
    public void onDetailsInteraction(String action, int number) {
        if (ContactDetailsActivityFragment.ADDTAG.equals(action)) {
            TagSelectorFragment2 selector = TagSelectorFragment2.newInstance(Contact.get(mNumber, false, true));
            // Closing the selector sends the tag changes made in it.
            selector.mOnDismissListener = dialog -> TagDataHandler.finish(mNumber);
            selector.show(getSupportFragmentManager(), "DialogFragment");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == PICK_CONTACT_PICTURE || requestCode == PICK_PROFILE_PICTURE) {
            final Uri picture = data == null ? null : data.getData();
            if (picture != null) {
                savePicture(picture, requestCode == PICK_PROFILE_PICTURE);
            }
        } else if (requestCode == Constants.PERSONALITY_REQUEST_CODE
                || requestCode == Constants.SIMILARITY_REQUEST_CODE
                || requestCode == ASK_MEI_REQUEST_CODE) {
            // Those screens report RESULT_OK when credits were spent.
            showTokenBalance(true, false);
            setResult(RESULT_OK, new Intent());
        }
    }

    /**
     * Stores the picked picture as the contact's photo, or as the user's profile photo, off the
     * main thread, then shows the profile again.
     */
    private void savePicture(Uri picture, boolean ownProfile) {
        final String number = mNumber;
        MessagingApp.getApplication().mExecutor.execute(() -> {
            if (ownProfile) {
                Contact me = Contact.getMe(true, true);
                me.setUserPicture(getApplicationContext(), me, picture);
            } else {
                Contact.get(number, false, true).setContactPicture(getApplicationContext(), picture);
            }
            final Contact reloaded = ownProfile ? Contact.getMe(true, true) : Contact.get(number, false, true);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (sDetailsInstance != null && sDetailsInstance.isAdded()) {
                    sDetailsInstance.updateData(reloaded);
                    sDetailsInstance.loadProfile();
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
            sDetailsInstance = null;
        }
        super.onDestroy();
    }
}
