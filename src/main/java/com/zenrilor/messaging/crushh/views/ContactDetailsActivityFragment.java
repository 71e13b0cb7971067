/*
 * Shows one contact's details screen: a header with name and avatar, history graphs, tag chips,
 * and buttons for Mei alerts, asking Mei, personality and similarity. onCreateView passes the
 * argument number to loadContactDetails, which sets data, number and isNational; every later
 * loader and button handler reads these fields. Whether the screen belongs to the account owner is
 * tested repeatedly, through graphsView.isUser() or a phone comparison with the stored account
 * number, and that result selects the owner or contact branch of each flow. Server results for
 * personality and Mei alerts go to the ContactDetailsActivity singleton. The similarity flow
 * gathers the user's and the friend's personality separately and launches CompatibilityActivity
 * only after both flags are set.
 */
package com.zenrilor.messaging.crushh.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.model.CContact;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.interfaces.PersonalityResponseListener;
import com.zenrilor.messaging.interfaces.TheoreticalResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiEditText;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.CompatibilityActivity;
import com.zenrilor.personality.MySQLiteHelper;
import com.zenrilor.personality.PersonalityModel;
import com.zenrilor.personality.WebService;
import com.robertlevonyan.views.chip.Chip;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.zenrilor.messaging.enums.CAPreference.IS_CURRENT_SUBSCRIBER;
import static com.zenrilor.messaging.enums.CAPreference.MY_NATIONAL_PHONE_NUMBER;
import static com.zenrilor.messaging.enums.CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT;
import static com.zenrilor.messaging.enums.CAPreference.PERSONALITY_DATA;

public class ContactDetailsActivityFragment extends CAFragment {

    HistoryView graphsView;
    ChipTagsView tagsView;
    AvatarView avatar;
    CATextView name;
    private OnFragmentInteractionListener mListener;
    /**
     * The contact being shown. loadProfile and the button handlers dereference it without a null
     * check, so they may run only after loadContactDetails has accepted a non-null contact.
     */
    Contact data;
    /**
     * Either the owner's phone from TagDataHandler.userPhone, with isNational false, or the
     * contact's parsed national number, with isNational true. Tag and history lookups always pass
     * this pair together.
     */
    String number;
    boolean isNational = false;
    /**
     * Action string that the add-tag chip sends to the host through OnFragmentInteractionListener.
     */
    public static String ADDTAG = "add_tag";
    private View root;
    private ImageView tagsHelp;
    /**
     * Similarity state shared by the two fetch callbacks. showSimilarity resets all four fields,
     * each success callback sets its own flag, and hasLaunched stops a second launch when both
     * results are already in.
     */
    private Intent similarityIntent = null;
    private boolean hasFriendData = false;
    private boolean hasUserData = false;
    private boolean hasLaunched = false;
    /**
     * Kept so that onDestroyView can remove the same listener instance that loadTags registered.
     */
    private TagDataHandler.TagDataListener tagsListener;

    public ContactDetailsActivityFragment() {
    }

    /**
     * Only the number goes into the arguments, and the national flag is always false here. The
     * host activity is assigned straight to the inherited mContext, which most methods use in
     * place of getContext().
     */
    public static ContactDetailsActivityFragment newInstance(CACompatActivity context, Contact contact){
        Bundle b = new Bundle();
        b.putString("EXTRA_CONTACT_NUMBER", contact.getNumber());
        b.putBoolean("EXTRA_NATIONAL_NUMBER", false);
        ContactDetailsActivityFragment newContactDetailsFragment = new ContactDetailsActivityFragment();
        newContactDetailsFragment.setArguments(b);
        newContactDetailsFragment.mContext = context;
        return newContactDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // attachToRoot is false because the fragment's container adds the returned view itself.
        root = inflater.inflate(R.layout.fragment_contact_details, container, false);

        tagsView = root.findViewById(R.id.chip_layout);
        graphsView = root.findViewById(R.id.graphs_view);

        avatar = root.findViewById(R.id.contact_photo);
        name = root.findViewById(R.id.contact_name);

        ScrollView scrollOverview = root.findViewById(R.id.scroll_overview);

        tagsHelp = root.findViewById(R.id.tags_help);

        tagsHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactDetailsActivity.showTagsHelp(mContext);
            }
        });
        // Tints the help icon with the current theme color so it matches the rest of the themed
        // UI.
        tagsHelp.setColorFilter(ThemeManager.getThemeColor());

        if(getArguments() != null) {
            String contactNumber = getArguments().getString("EXTRA_CONTACT_NUMBER");
            // PhoneNumberUtils.compare ignores formatting differences, so a stored account number
            // and the argument can match even when written differently.
            boolean isMe = PhoneNumberUtils.compare(contactNumber, CAPreferences.getString(MY_PHONE_NUMBER_CRUSHH_ACCOUNT));

            // The owner's own record comes from Contact.getMe. Any other number is looked up
            // through Contact.get with the same flags used elsewhere in this class.
            loadContactDetails(isMe ? Contact.getMe(true, true) : Contact.get(getArguments().getString("EXTRA_CONTACT_NUMBER"), false, true));

            // The database read runs off the main thread. The contact is pushed to the server only
            // when it is not yet uploaded and WebService.CONTACT_UPLOADED_OPTIONAL is false.
            new Thread(()->{
                ContactsDatabase cdb = new ContactsDatabase(mContext);
                CContact contact = cdb.getContactByNumber(contactNumber);
                if(!contact.isUploaded && !WebService.CONTACT_UPLOADED_OPTIONAL) {
                    WebService.forceContactUpload(contactNumber);
                }
            }).start();
        }

        // Registers this fragment with the activity singleton so the activity can reach it, then
        // asks the activity for its tag handler. Nothing happens when the activity instance is
        // absent.
        if(ContactDetailsActivity.getInstance() != null) {
            ContactDetailsActivity.setDetailsInstance(this);
            ContactDetailsActivity.getInstance().getTagHandler();
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the interface. The add-tag chip calls mListener without a check,
        // so attaching to any other context fails right away.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops TagDataHandler from calling a listener that would set tags on this destroyed
        // view's tagsView.
        TagDataHandler.removeListener(tagsListener);
    }

    /**
     * Receives an action string such as ADDTAG together with an integer argument.
     */
    public interface OnFragmentInteractionListener {
        void onDetailsInteraction(String action, int number);
    }

    /**
     * Resolves number and isNational, then loads graph history, tags, buttons and profile in that
     * order. If the contact is null or its number cannot be parsed, a dismissible snackbar is
     * shown whose button finishes the activity, and none of the sections are loaded.
     */
    public void loadContactDetails(Contact contact){

        data = contact;

        if(data != null) {
            // The owner is recognized either by the contact's own flag or by a match against
            // TagDataHandler.userPhone. In both cases the owner's full phone is used rather than a
            // national form.
            if (data.isMe() || PhoneNumberUtils.compare(mContext, data.getNumber(), TagDataHandler.userPhone)) {
                number = TagDataHandler.userPhone;
                isNational = false;

                // A null number or the "Self_Item_Key" placeholder means the owner's profile
                // record is not filled yet. It is created from the address-book entry for
                // userPhone, taking its name and avatar, and then reloaded through getMe.
                if (data.getNumber() == null || data.getNumber().equalsIgnoreCase("Self_Item_Key")) {

                    data.createOrUpdateUserProfile(mContext, Contact.get(number, false, true).getName(), number, Contact.get(number, false, true).getAvatarData());
                    data = Contact.getMe(true, true);
                }
            } else {
                // The pair's first value reports whether parsing succeeded, and its second value
                // holds the national number. On failure the method returns early, so the graphs,
                // tags, buttons and profile stay unloaded.
                Pair<Boolean, String> nationalNumberPair = com.zenrilor.messaging.utils.PhoneNumberUtils.parseNationalNumber(data);

                if (nationalNumberPair.first) {
                    number = nationalNumberPair.second;
                    isNational = true;
                } else {
                    Console.showSnackBar(mContext, mContext.getString(R.string.invalid_user_number_profile), -2, true, mContext.getString(R.string.dismiss), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.finish(); // the number can't be used, so close the screen
                        }
                    });
                    return;
                }
            }

            loadGraphHistory();
            loadTags();
            fillButtons();
            loadProfile();
        } else {
            Console.showSnackBar(mContext, mContext.getString(R.string.invalid_user_number_profile), -2, true, mContext.getString(R.string.dismiss), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.finish(); // no contact to show, so close the screen
                }
            });
        }

    }

    /**
     * Only swaps the contact. No view is refreshed until loadProfile or loadContactDetails runs
     * again.
     */
    public void updateData(Contact contact){
        data = contact;
    }

    /**
     * Three header cases: a contact saved in the database, the account owner, and an unknown
     * number, for which the avatar and name are hidden. The click listeners are set again on each
     * call, replacing the earlier ones.
     */
    public void loadProfile(){
        if(data.existsInDatabase()){
            name.setText(data.getName());
            name.setTextSize(20);

            // getAvatar can return null. In that case only the name is given to the avatar view,
            // and no contact URI is assigned.
            Drawable image = data.getAvatar(getContext(), null);
            avatar.setTextSize(75);
            avatar.setContactName(data.getName());
            if(image != null) {
                avatar.assignContactUri(data.getUri());
                avatar.setImageDrawable(image);
            }
        } else if(data.isMe() || graphsView.isUser() || PhoneNumberUtils.compare(CAPreferences.getString(MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)){
            // The placeholder name stored for the owner's record is replaced by the localized "me"
            // string.
            if(data.getName().equalsIgnoreCase("Self_Item_Key"))
                name.setText(mContext.getString(R.string.me));
            else
                name.setText(data.getName());
            name.setTextSize(20);

            Drawable image = data.getAvatar(getContext(), null);
            avatar.setTextSize(75);
            avatar.setContactName(data.getName());
            // For the owner, the avatar is bound to the device's own profile URI instead of a
            // contact URI.
            avatar.assignContactUri(ContactsContract.Profile.CONTENT_URI);
            if(image != null) {
                avatar.setImageDrawable(image);
            }
        } else {
            avatar.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
        }

        // Opens an image picker with request code 25 for a saved contact and 27 for the owner, so
        // the host can tell the two results apart. For an unknown number, a tap does nothing.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(data.existsInDatabase()){
                    Intent intent = new Intent(
                            Intent.ACTION_PICK);
                    intent.setType("image/*");
                    mContext.startActivityForResult(intent, 25);
                } else if(data.isMe() || graphsView.isUser() || PhoneNumberUtils.compare(CAPreferences.getString(MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK);
                    intent.setType("image/*");
                    mContext.startActivityForResult(intent, 27);
                }
            }
        });

        // Only the owner may rename. For any other contact a tap on the name is ignored.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(data.isMe() || graphsView.isUser() || PhoneNumberUtils.compare(CAPreferences.getString(MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)) {
                    CADialog addNameDialog = new CADialog();
                    addNameDialog.setContext(mContext);
                    addNameDialog.setTitle(mContext.getString(R.string.your_name));
                    View customView = LayoutInflater.from(mContext).inflate(
                            R.layout.view_edittext, null);
                    final MAEmojiEditText contactsearch = customView.findViewById(R.id.edit_text);
                    addNameDialog.setCustomView(customView);
                    addNameDialog.setCancelable(false);
                    addNameDialog.setNegativeButton(R.string.cancel, view -> KeyboardUtils.hide(mContext, contactsearch));
                    // The name is trimmed, so input made only of spaces counts as empty. An empty
                    // name shows an error and keeps the dialog open. A valid name updates the
                    // profile, reloads the owner record and reruns loadProfile before the dialog
                    // is dismissed.
                    addNameDialog.setPositiveButton(R.string.set_name, view -> {
                        String newName = contactsearch.getText().toString().trim();
                        if(!TextUtils.isEmpty(newName)){
                            KeyboardUtils.hide(mContext, contactsearch);
                            data.createOrUpdateUserProfile(mContext, newName, data.getNumber(), data.getAvatarData());
                            data = Contact.getMe(true, true);
                            loadProfile();
                            addNameDialog.dismiss();
                        } else CrushhUtils.showError(mContext, view, requireContext().getString(R.string.enter_valid_name));

                    });
                    addNameDialog.show();
                }
            }
        });
    }

    private void fillButtons(){

        // Similarity compares the user with a friend, so it is hidden on the owner's own screen.
        if(graphsView.isUser()){
            root.findViewById(R.id.similarity).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.similarity).setOnClickListener(v -> showSimilarity());
        }

        root.findViewById(R.id.ask_mei).setOnClickListener(v -> askMei());
        ((Chip) root.findViewById(R.id.add_tag)).setStrokeColor(ThemeManager.getTextOnBackgroundSecondary());
        // Tag creation is handled by the host activity, which receives ADDTAG with the value 1.
        root.findViewById(R.id.add_tag).setOnClickListener(v -> mListener.onDetailsInteraction(ADDTAG, 1));
        root.findViewById(R.id.personality).setOnClickListener(v -> showPersonality());
        root.findViewById(R.id.tell_me_something).setOnClickListener(v -> requestMeiAlerts());

    }

    /**
     * Needs connectivity. It first resolves the target number: the stored national number for the
     * owner, or the contact's parsed national number, which is only allowed for saved contacts.
     * Delayed Mei messages already stored locally are used without a server call. Otherwise, a
     * request is sent after the guard checks pass.
     */
    private void requestMeiAlerts(){
        boolean amISubscriber = CAPreferences.getBoolean(IS_CURRENT_SUBSCRIBER);

        // Charge callback. Either success refreshes the transaction balance, and a failure is
        // ignored.
        TheoreticalResponseListener friendListener = new TheoreticalResponseListener() {
            @Override
            public void onSuccess(String response) {
                mContext.updateTransactionBalance("Request Mei Alerts");
            }

            @Override
            public void onFailure(String response) {
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                mContext.updateTransactionBalance("Request Mei Alerts");
            }
        };

        if (QuickCommonAPIs.isConnected(mContext)) {
            ContactDetailsActivity contactDetailsActivity = ContactDetailsActivity.getInstance();
            String contactNumber;

            if (graphsView.isUser() || PhoneNumberUtils.compare(CAPreferences.getString(MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)) {
                contactNumber = CAPreferences.getString(MY_NATIONAL_PHONE_NUMBER);
            } else {
                if(!data.existsInDatabase()){
                    contactDetailsActivity.onFeedBackFailed(mContext.getString(R.string.intelligence_contact_unsaved));
                    return;
                }

                Pair<Boolean, String> nationalNumberPair = com.zenrilor.messaging.utils.PhoneNumberUtils.parseNationalNumber(data);

                if (nationalNumberPair.first) {
                    contactNumber = nationalNumberPair.second;
                } else {
                    contactDetailsActivity.onFeedBackFailed(mContext.getString(R.string.invalid_user_number_profile));
                    return;
                }
            }

            // Checks whether locally stored messages are ready before spending a server request.
            boolean hasMeiMessages = areDelayedMeiMessagesForContact(contactNumber);

            if(hasMeiMessages) {
                if(!amISubscriber) {
                    // The charge is started but not awaited. The screen finishes right after,
                    // whatever the charge result.
                    UploadUtil.chargeForMeiAlert(friendListener);
                }

                if(graphsView.isUser() || PhoneNumberUtils.compare(CAPreferences.getString(MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)){
                    mContext.finish();
                } else {
                    // For a contact, this screen closes and the conversation thread for that
                    // number is opened or created so the queued messages can be shown there.
                    mContext.finish();
                    long threadId = Utils.getOrCreateThreadId(mContext, contactNumber);
                    MessageListActivity.launchLegacy(mContext, threadId, -1, null, true, null, false, false, -1, "");
                }
            } else {
                // The personality call and the Mei message request are both tracked by static
                // flags, so a call started from another screen also blocks this one.
                if(WebService.isPersonalityCallRunning){
                    Snackbar.make(root, R.string.personality_call_already_running, (int) TimeUnit.SECONDS.toMillis(5L)).show();
                    return;
                }
                if(UploadUtil.requestMeiMessageRunning){
                    Snackbar.make(root , R.string.request_mm_call_already_running, (int) TimeUnit.SECONDS.toMillis(5L)).show();
                    return;
                }

                // The animation started here is stopped by the callbacks of the request methods
                // below.
                startBallViewAnimation();
                try {
                    if (graphsView.isUser() || PhoneNumberUtils.compare(CAPreferences.getString(MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)) {
                        // Subscribers request directly and pass true, so their callbacks skip the
                        // balance update. Non-subscribers go through forceUserUpload, which passes
                        // false.
                        if(amISubscriber){
                            requestMeiAlertsForUser(true);
                        } else{
                            forceUserUpload(true, "");
                        }
                    } else {
                        if(amISubscriber){
                            requestMeiAlertsForContact(true, contactNumber);
                        } else{
                            forceUserUpload(false, contactNumber);
                        }
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        } else {
            Snackbar.make(root, getString(R.string.error_not_internet), (int) TimeUnit.SECONDS.toMillis(5L)).show();
        }
    }

    /**
     * A one-element array so anonymous callbacks can change it. Starting from 0, a not-found error
     * retries showSimilarity at the values 0, 1, 2 and 3, which is four retries. The fifth
     * not-found reports failure and resets the count to 0.
     */
    final int[] numberOfRetries = {0};

    /**
     * Uploads the user's data first, then requests the Mei alerts whatever the upload result.
     */
    private void forceUserUpload(boolean isUser, String contactNumber) {
        // All three outcomes lead to the same alert request, and upload progress is ignored.
        WebService.forceUserUpload(new IAPIResponseListener() {
            @Override
            public void onSuccess(String jsonResponse, List<String> successfulValidations) {

                try {
                    if(isUser){
                        requestMeiAlertsForUser(false);
                    } else{
                        requestMeiAlertsForContact(false, contactNumber);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String jsonResponse) {
                try {
                    if(isUser){
                        requestMeiAlertsForUser(false);
                    } else{
                        requestMeiAlertsForContact(false, contactNumber);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                try {
                    if(isUser){
                        requestMeiAlertsForUser(false);
                    } else{
                        requestMeiAlertsForContact(false, contactNumber);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(long sentBytes, long totalBytes) {

            }
        });
    }

    /**
     * On the count-string success, the queued count arrives as a decimal string and is handled on
     * the UI thread, because it shows a snackbar and can start an activity. A count of 0 only
     * informs the user. Any other count refreshes the balance for non-subscribers and opens the
     * contact's conversation.
     */
    private void requestMeiAlertsForContact(boolean isAlreadySubscriber, String mContactNumber) throws UnsupportedEncodingException {
        UploadUtil.fetchMEIMessageStatsAsync(mContext, mContactNumber, false, true, new IAPIResponseListener() {
            @Override
            public void onSuccess(String jsonResponse, List<String> successfulValidations) {
                // This success variant only stops the animation and, for non-subscribers,
                // refreshes the balance. It never navigates.
                stopBallLineAnimation();

                if (!isAlreadySubscriber) {
                    mContext.updateTransactionBalance("Request Mei Alerts Contact Level");
                }
            }

            @Override
            public void onSuccess(final String numberOfMessagesQueued) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopBallLineAnimation();

                        if (Integer.parseInt(numberOfMessagesQueued) == 0) {
                            Console.showSnackBar(mContext, mContext.getString(R.string.no_mei_messages_to_show), 5, true, null, null);
                        } else {
                            if (!isAlreadySubscriber) {
                                mContext.updateTransactionBalance("Request Mei Alerts Contact Level");
                            }

                            long threadId = Utils.getOrCreateThreadId(mContext, mContactNumber);
                            MessageListActivity.launchLegacy(mContext, threadId, -1, null, true, null, false, false, -1, "");
                        }
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                stopBallLineAnimation();
            }

            @Override
            public void onProgress(long sentBytes, long totalBytes) {

            }
        });
    }

    /**
     * User-level alerts have no conversation to open. A count of 0 shows a snackbar, and a
     * non-zero count only refreshes the balance for non-subscribers.
     */
    private void requestMeiAlertsForUser(boolean isAlreadySubscriber) throws UnsupportedEncodingException {
        UploadUtil.fetchMEIMessageUserLevelStats(mContext, true, new IAPIResponseListener() {
            @Override
            public void onSuccess(String jsonResponse, List<String> successfulValidations) {
                stopBallLineAnimation();

                if (!isAlreadySubscriber) {
                    mContext.updateTransactionBalance("Request Mei Alerts User Level");
                }
            }

            @Override
            public void onSuccess(final String numberOfMessagesQueued) {
                stopBallLineAnimation();

                if(Integer.parseInt(numberOfMessagesQueued) == 0) {
                    Console.showSnackBar(mContext, mContext.getString(R.string.no_mei_messages_to_show), 5, true, null, null);
                } else {
                    if (!isAlreadySubscriber) {
                        mContext.updateTransactionBalance("Request Mei Alerts User Level");
                    }
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // A shortage of credits is recognized by comparing the error text with the
                // localized message. The insufficient-credits dialog is shown only when the host
                // is ContactDetailsActivity and already has that dialog.
                if(errorMessage.equalsIgnoreCase(mContext.getString(R.string.insufficient_mei_credits))){
                    if(mContext instanceof ContactDetailsActivity){
                        if(((ContactDetailsActivity) mContext).insufficientCreditsDialog != null){
                            ((ContactDetailsActivity) mContext).insufficientCreditsDialog.showInsufficientDialog();
                        }
                    }
                }
                stopBallLineAnimation();
            }

            @Override
            public void onProgress(long sentBytes, long totalBytes) {

            }
        });
    }

    /**
     * Returns false for a null number. Eligible messages can be stored under the plain number or
     * under its hash, so both lists are read. When both are non-empty, the hashed list is appended
     * to the plain one, and the combined size becomes the eligible count.
     */
    public boolean areDelayedMeiMessagesForContact(String contactNumber){
        ArrayList<MeiMessage> meiMessageArrayList = null, hashedMessageArrayList;
        int meiMessageArrayListSize = 0, hashedMessageListSize = 0;

        if(contactNumber != null) {
            meiMessageArrayList = MeiMessagesDBHelper.getInstance(mContext).getEligibleMeiMessagesArrayList(contactNumber);
            hashedMessageArrayList = MeiMessagesDBHelper.getInstance(mContext).getEligibleMeiMessagesArrayList(EncryptUtils.hashThis(contactNumber));

            if (meiMessageArrayList == null || meiMessageArrayList.size() <= 0) {
                if (hashedMessageArrayList != null && hashedMessageArrayList.size() > 0) {
                    meiMessageArrayList = hashedMessageArrayList;
                }
            } else {
                if (hashedMessageArrayList != null && hashedMessageArrayList.size() > 0) {
                    meiMessageArrayList.addAll(hashedMessageArrayList);
                }
            }

            if(meiMessageArrayList != null) {
                meiMessageArrayListSize = meiMessageArrayList.size();
            }

            if(hashedMessageArrayList != null) {
                hashedMessageListSize = hashedMessageArrayList.size();
            }

            // A contact has ready messages when its one-delayed list is longer than its eligible
            // count. Example: 2 plain and 1 hashed eligible messages give a count of 3, so a plain
            // one-delayed list of 4 returns true. Only when the plain query returns null is the
            // hashed one-delayed list compared with the hashed eligible count.
            ArrayList<MeiMessage> oneDelayedMessages =
                    MeiMessagesDBHelper.getInstance(mContext).getOneDelayedMeiMessagesArrayList(contactNumber);

            if (oneDelayedMessages != null) {
                if (oneDelayedMessages.size() > meiMessageArrayListSize) {
                    return true;
                }
            } else {
                hashedMessageArrayList = MeiMessagesDBHelper.getInstance(mContext).getOneDelayedMeiMessagesArrayList(EncryptUtils.hashThis(contactNumber));

                if (hashedMessageArrayList != null && hashedMessageArrayList.size() > hashedMessageListSize) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * On the owner's screen the intent carries no contact extras. Otherwise the contact's URI,
     * number and name are passed with the national flag false. The result comes back under request
     * code 36.
     */
    private void askMei(){
        Intent lovesMeIntent = new Intent(MessagingApp.getApplication().getApplicationContext(), LovesMeActivity.class);

        if(!graphsView.isUser()) {
            lovesMeIntent.putExtra("EXTRA_CONTACT_URI", data.getUri());
            lovesMeIntent.putExtra("EXTRA_CONTACT_NUMBER", data.getNumber());
            lovesMeIntent.putExtra("EXTRA_CONTACT_NAME", data.getName());
            lovesMeIntent.putExtra("EXTRA_NATIONAL_NUMBER", false);
        }

        mContext.startActivityForResult(lovesMeIntent, 36);
    }

    private void loadTags(){

        // Shows the tags known now and passes a callback that queries again with a null callback,
        // so a refresh cannot chain into further refreshes.
        tagsView.setTags(TagDataHandler.getTagsForContact(mContext, number, () -> tagsView.setTags(TagDataHandler.getTagsForContact(mContext, number, null, isNational)), isNational));

        // Registers a global listener that re-reads the tags on every TagDataHandler change. It is
        // removed in onDestroyView.
        TagDataHandler.addListener(tagsListener = () -> tagsView.setTags(TagDataHandler.getTagsForContact(mContext, number, null, isNational)));
    }

    private void loadGraphHistory(){

        // Without a contact, the owner's phone is used as a full, non-national number.
        if (data == null) {
            graphsView.getHistoryData(TagDataHandler.userPhone, false);
        } else {
            graphsView.getHistoryData(number, isNational);
        }

    }

    /**
     * Two independent fetches run: the user's personality, from preferences or the server, and the
     * friend's, from the local SQLite cache or the server. Each one ends in its
     * onSimilaritySuccess method. Launching waits for both, whichever finishes first.
     */
    private void showSimilarity(){

        ContactDetailsActivity contactDetailsActivity = ContactDetailsActivity.getInstance();
        // Refuses to start while the activity is processing or another personality call is
        // running, which avoids overlapping requests.
        if(contactDetailsActivity.isProcessing() || WebService.isPersonalityCallRunning){
            contactDetailsActivity.onFeedBackFailed(mContext.getString(R.string.personality_call_already_running));
            return;
        }
        contactDetailsActivity.startBallViewAnimation();
        // Clears the previous run's state so a retry or a second tap waits for fresh data from
        // both sides.
        hasFriendData = false;
        hasLaunched = false;
        hasUserData = false;
        similarityIntent = null;

        // A stored value of "{}" means the user's personality has not been fetched yet.
        if(CAPreferences.getString(PERSONALITY_DATA).equalsIgnoreCase("{}")) {
            WebService.getMyProfile(mContext, true, new PersonalityResponseListener() {
                @Override
                public void onSuccess(String jsonAsAString, int userId) {

                }

                @Override
                public void onSuccess(String jsonAsAString) {

                    if(contactDetailsActivity.isDestroyed() || contactDetailsActivity.isFinishing()) return;
                    onSimilaritySuccessUser(jsonAsAString, false);

                }

                @Override
                public void onFailure(String error) {
                    contactDetailsActivity.onFeedBackFailed(error);
                }
            });
        } else {
            onSimilaritySuccessUser(CAPreferences.getString(PERSONALITY_DATA), true);
        }

        // The national form is the key for both the local cache lookup and the server request, so
        // both must use the same formatting.
        String formattedNumber = CrushhUtils.formatNumberToNational(data.getNumber());
        PersonalityModel personalityModel = new MySQLiteHelper(mContext).getPersonality(formattedNumber);

        if(personalityModel != null){
            onSimilaritySuccessFriend(personalityModel.getNumber(), personalityModel.getName(), personalityModel.getPersonalityData(), personalityModel.getId(), true);
        } else {
            WebService.getFriendProfile(mContext, data.getName(), formattedNumber, true, new PersonalityResponseListener() {
                @Override
                public void onSuccess(String jsonAsAString) {

                }

                @Override
                public void onSuccess(String jsonAsAString, int userId) {

                    if(contactDetailsActivity.isDestroyed() || contactDetailsActivity.isFinishing()) return;

                    onSimilaritySuccessFriend(formattedNumber, data.getName(), jsonAsAString, userId, false);
                }

                @Override
                public void onFailure(String error) {

                    if(contactDetailsActivity.isDestroyed() || contactDetailsActivity.isFinishing()) return;

                    // A not-found error retries the whole showSimilarity, which resets the flags
                    // and fetches both sides again. Any other error is reported at once.
                    if(error.equalsIgnoreCase(contactDetailsActivity.getString(R.string.friend_error_not_found))) {
                        if(numberOfRetries[0] <= 3) {
                            showSimilarity();
                            numberOfRetries[0]++;
                        } else {
                            contactDetailsActivity.onFeedBackFailed(contactDetailsActivity.getString(R.string.it_seems_like_this_recent_conversation));
                            numberOfRetries[0] = 0;
                        }
                    } else {
                        contactDetailsActivity.onFeedBackFailed(error);
                    }


                }
            });
        }
    }

    /**
     * shouldUpdateTransaction is true only for a server fetch, so data read back from storage does
     * not count as a new transaction. Fresh data is saved so that later calls skip the fetch.
     */
    public void onSimilaritySuccessUser(String jsonAsAString, boolean fromStorage){
        if(similarityIntent == null){
            similarityIntent = new Intent(mContext, CompatibilityActivity.class);
            similarityIntent.putExtra("shouldUpdateTransaction", !fromStorage);
        }

        if(!fromStorage){
            CAPreferences.setString(PERSONALITY_DATA, jsonAsAString);
        }

        hasUserData = true; //we need both at this point

        trySimilarityIntent();
    }

    /**
     * Adds the friend's number, name, user id and personality to the shared intent, creating the
     * intent if the user's result has not arrived yet.
     */
    public void onSimilaritySuccessFriend(String number, String name, String jsonAsAString, int userId, boolean fromPreferences){

        if(similarityIntent == null){
            similarityIntent = new Intent(mContext, CompatibilityActivity.class);
        }

        similarityIntent.putExtra("isFriendsData", true);

        try {
            // Only the nested personality.personality object is passed on. If parsing fails,
            // friendsData is left out, but the friend flag is still set below.
            similarityIntent.putExtra("friendsData", new JSONObject(jsonAsAString).getJSONObject("personality").getJSONObject("personality").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        similarityIntent.putExtra("friendsNumber", number);
        similarityIntent.putExtra("friendsName", name);
        similarityIntent.putExtra("friendsUserId", userId);

        hasFriendData = true; //we need both at this point

        trySimilarityIntent();

    }

    /**
     * Posting to the main looper makes the flag check and the launch run on the UI thread,
     * whichever thread delivered the callback. hasLaunched is set even when the activity is
     * already gone, so a late second callback never launches.
     */
    public void trySimilarityIntent(){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if(!hasLaunched && hasUserData && hasFriendData) {

                    ContactDetailsActivity contactDetailsActivity = ContactDetailsActivity.getInstance();
                    if(contactDetailsActivity != null && !contactDetailsActivity.isFinishing() && !contactDetailsActivity.isDestroyed()) {
                        contactDetailsActivity.startActivityForResult(similarityIntent, Constants.SIMILARITY_REQUEST_CODE);
                        contactDetailsActivity.stopBallLineAnimation();
                    }

                    hasLaunched = true;
                }
            }
        });

    }

    /**
     * A field so that showPersonality's recursive retries share one count. Like numberOfRetries,
     * it allows four retries on not-found before it reports failure and resets to 0.
     */
    private final int[] personalityRetries = {0};

    /**
     * Blocked while another personality or Mei message call is running. The owner's screen goes to
     * showMyPersonality. A contact must be saved and must parse to a national number. A cached
     * personality is delivered with its storage flag true, and otherwise the server is asked.
     */
    private void showPersonality(){

        ContactDetailsActivity contactDetailsActivity = ContactDetailsActivity.getInstance();
        if(contactDetailsActivity.isProcessing() || WebService.isPersonalityCallRunning){
            Snackbar.make(root, R.string.personality_call_already_running, (int) TimeUnit.SECONDS.toMillis(5L)).show();
            return;
        }
        if(UploadUtil.requestMeiMessageRunning){
            Snackbar.make(root , R.string.request_mm_call_already_running, (int) TimeUnit.SECONDS.toMillis(5L)).show();
            return;
        }
        startBallViewAnimation();

        if(graphsView.isUser() || PhoneNumberUtils.compare(CAPreferences.getString(MY_PHONE_NUMBER_CRUSHH_ACCOUNT), number)){

            showMyPersonality();

            return;
        }

        if(!data.existsInDatabase()){
            contactDetailsActivity.onFeedBackFailed(mContext.getString(R.string.intelligence_contact_unsaved));
            return;
        }

        Pair<Boolean, String> nationalNumberPair = com.zenrilor.messaging.utils.PhoneNumberUtils.parseNationalNumber(data);

        if(nationalNumberPair.first){
            final int[] numberOfRetries = personalityRetries;
            final String contactName = data.getName();
            final String contactNumber = nationalNumberPair.second;

            PersonalityModel personalityModel = new MySQLiteHelper(mContext).getPersonality(contactNumber);

            if (personalityModel != null) {
                contactDetailsActivity.onFeedBackSuccess(personalityModel.getNumber(), personalityModel.getName(), personalityModel.getPersonalityData(), personalityModel.getId(), true);
            } else {
                // Checked again right before the network request, because the cache lookup above
                // can fall through here.
                if(WebService.isPersonalityCallRunning){
                    Snackbar.make(root, R.string.personality_call_already_running, (int) TimeUnit.SECONDS.toMillis(5L)).show();
                    return;
                }
                WebService.getFriendProfile(mContext, contactName, contactNumber, true, new PersonalityResponseListener() {
                    @Override
                    public void onSuccess(String jsonAsAString) {

                    }

                    @Override
                    public void onSuccess(String jsonAsAString, int userId) {

                        if(contactDetailsActivity.isDestroyed() || contactDetailsActivity.isFinishing()) return;

                        contactDetailsActivity.onFeedBackSuccess(contactNumber, contactName, jsonAsAString, userId, false);

                    }

                    @Override
                    public void onFailure(String error) {

                        if(contactDetailsActivity.isDestroyed() || contactDetailsActivity.isFinishing()) return;

                        if(error.equalsIgnoreCase(contactDetailsActivity.getString(R.string.friend_error_not_found))) {
                            if(numberOfRetries[0] <= 3) {
                                showPersonality();
                                numberOfRetries[0]++;
                            } else {
                                contactDetailsActivity.onFeedBackFailed(contactDetailsActivity.getString(R.string.it_seems_like_this_recent_conversation));
                                numberOfRetries[0] = 0;
                            }
                        } else {
                            contactDetailsActivity.onFeedBackFailed(error);
                        }

                    }
                });
            }

        } else {
            contactDetailsActivity.onFeedBackFailed(mContext.getString(R.string.invalid_user_number_profile));
        }
    }

    /**
     * The stored profile is used unless it is "{}". The result goes to the activity with an empty
     * number and name, and the final argument is true only when the data came from preferences.
     */
    public void showMyPersonality(){
        ContactDetailsActivity contactDetailsActivity = ContactDetailsActivity.getInstance();

        if(CAPreferences.getString(PERSONALITY_DATA).equalsIgnoreCase("{}")) {
            WebService.getMyProfile(mContext, true, new PersonalityResponseListener() {
                @Override
                public void onSuccess(String jsonAsAString, int userId) {
                }

                @Override
                public void onSuccess(String jsonAsAString) {
                    // Results are delivered only when mContext is set at callback time. They go to
                    // the current activity singleton, not to a reference captured earlier.
                    if(mContext != null) {
                        ContactDetailsActivity.getInstance().onFeedBackSuccess("", "", jsonAsAString, false, 0, false);
                    }
                }

                @Override
                public void onFailure(String error) {
                    //let the user know it failed
                    if(mContext != null) {
                        ContactDetailsActivity.getInstance().onFeedBackFailed(error);
                    }
                }
            });
        } else {
            if(mContext != null) {
                ContactDetailsActivity.getInstance().onFeedBackSuccess("", "", CAPreferences.getString(PERSONALITY_DATA), false, 0, true);
            }
        }
    }
}
