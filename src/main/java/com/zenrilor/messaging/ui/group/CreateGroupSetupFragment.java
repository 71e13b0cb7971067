/*
 * A screen for creating a group or editing an existing one, holding a subject field, a chip list
 * of members and an optional group image. Tapping the done button checks the input, finds or
 * creates the local message thread for the members, and posts the group to the server. The server
 * reply decides the next steps: store the channel, link it to the thread, maybe queue an image
 * download, and open the conversation. Several fields carry state between steps. The image
 * previews set filePath and selectedImageBitmap, and the upload reads them. The click handler sets
 * threadId, db and user before the request, and the response callback reads them.
 */
package com.zenrilor.messaging.ui.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.RecipientProvider;
import com.zenrilor.messaging.model.CChannel;
import com.zenrilor.messaging.model.CImage;
import com.zenrilor.messaging.model.CMessageConversion;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.service.DownloadImageService;
import com.zenrilor.messaging.transaction.GroupSmsHelper;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.view.AutoCompleteContactView;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEditText;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RecipientProvider by reading the member chips. The host activity must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
public class CreateGroupSetupFragment extends CAFragment implements RecipientProvider {

    public static String TAG = CreateGroupSetupFragment.class.getSimpleName();
    /**
     * Uri of the last gallery pick. The image-capture branch of onActivityResult reads it before
     * replacing it.
     */
    public Uri galleryURI;
    Permissions permissions;
    @BindView(R.id.profile_image)
    AvatarView profileImageGroup;
    @BindView(R.id.group_subject)
    MAEditText groupSubject;
    @BindView(R.id.group_members)
    AutoCompleteContactView groupMembers;
    @BindView(R.id.fabDone)
    ImageButton fabDone;
    @BindView(R.id.textView)
    CATextView textView;
    /**
     * When non-null, createOrUpdateGroup uploads the file at filePath with the request. It is set
     * by the Uri preview overload, by loading an existing group image, and by the gallery result.
     */
    Bitmap selectedImageBitmap;
    private Unbinder unbinder;
    private CreateGroupSetupFragment.OnFragmentInteractionListener mListener;
    /**
     * Comma-separated lists in matching order, so the i-th name belongs to the i-th number.
     * Example: names "Ann,Bob" with numbers "111,222".
     */
    private String item_names, item_numbers;
    private int item_total;
    /**
     * Local path of the image to upload. The gallery result, an existing group's stored image path
     * and the Uri preview overload can each overwrite it.
     */
    private String filePath=null;
    private ProgressDialog progressDialog;
    /**
     * Sent as channelID on every request. The pre-fill in onCreateView treats -1 as no stored
     * group. A response with errorCode 114 replaces it with the server's id.
     */
    private long channelId;
    /**
     * Stays -1 until the done button resolves a thread. openTheGroupConversation uses it to choose
     * between opening that thread and going back.
     */
    long threadId = -1;
    /**
     * Created in the done handler. The response callback writes through it, so it must be set
     * before createOrUpdateGroup runs.
     */
    ContactsDatabase db;
    /**
     * Source of the userID and apiKey request parameters. It is loaded just before
     * createOrUpdateGroup, which dereferences it directly.
     */
    private CUser user;

    /**
     * Packs the pre-filled member lists, the total used in the participants label, and the channel
     * id into the arguments bundle. onCreate reads them back under the same keys.
     */
    public static CreateGroupSetupFragment newInstance(String item_names, String item_numbers, int item_total,long channelId) {
        CreateGroupSetupFragment fragment = new CreateGroupSetupFragment();
        Bundle args = new Bundle();
        args.putString("item_names", item_names);
        args.putString("item_numbers", item_numbers);
        args.putInt("item_total", item_total);
        args.putLong("channelId", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep Java defaults: null strings, so no member pre-fill,
        // and 0 for item_total and channelId.
        if (getArguments() != null) {
            item_names = getArguments().getString("item_names");
            item_numbers = getArguments().getString("item_numbers");
            item_total = getArguments().getInt("item_total");
            channelId = getArguments().getLong("channelId");
        }
        // Permission helper that pickImagesFromGallery checks before opening the gallery.
        permissions = new Permissions(getActivity());

        setHasOptionsMenu(true);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_setup_group, container, false);
        // Binding must happen before any @BindView field is used below.
        unbinder = ButterKnife.bind(this, view);
        fabDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The subject is checked first. The member count is only checked once a subject
                // exists.
                if (groupSubject.getText().toString().isEmpty()) {
                    Snackbar snackbar = Snackbar.make(view, "The Group Subject can't be empty!", (int) TimeUnit.SECONDS.toMillis(5));
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }else {
                    // Both arrays come from the same chip array, so index i in each refers to the
                    // same member.
                    String[] numbers = getRecipientAddresses();
                String[] names = getRecipientNames();

                if (numbers.length < 1) {
                    Snackbar snackbar = Snackbar.make(view, "Your group should have at least one member!", (int) TimeUnit.SECONDS.toMillis(5));
                    snackbar.setAction("Action", null);
                    snackbar.show();
                } else {


                    // The set removes duplicate numbers, and the loop drops the user's own number
                    // so the local thread holds only the other members. The full numbers array,
                    // own number included if present, is still sent to the server.
                    HashSet<String> recipientsSet = new HashSet<String>();

                    String myPhoneNumber = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
                    for (String recipient : numbers) {

                        // Null entries are skipped. When no own number is stored, every non-null
                        // number is kept.
                        if (recipient != null) {
                            // PhoneNumberUtils.compare matches numbers loosely, so differently
                            // formatted copies of the own number are still excluded.
                            if (myPhoneNumber == null || (!PhoneNumberUtils.compare(
                                    recipient, myPhoneNumber))) {
                                recipientsSet.add(recipient);
                            }
                        }
                    }
                    // The thread id is resolved before the request because the success callback
                    // links this thread to the returned channel.
                    threadId =
                            Utils.getOrCreateThreadId(mContext, recipientsSet);

                    db = new ContactsDatabase(mContext);
                    ContactsDatabase contactsDatabase = new ContactsDatabase(mContext);
                    user = contactsDatabase.getMyActiveUserInfo();
                    // db and user are assigned just above, and createOrUpdateGroup and its
                    // callback depend on both.
                    createOrUpdateGroup(numbers, names);
                }}


            }
        });

        // Besides the snackbar, the tap may only request storage permission, since
        // pickImagesFromGallery opens the gallery only when permission is already held.
        profileImageGroup.setOnClickListener(v -> {
            Snackbar snackbar = Snackbar.make(v, "Open the Gallery", (int) TimeUnit.SECONDS.toMillis(5));
            snackbar.setAction("Action", null);
            snackbar.show();

            pickImagesFromGallery();

        });
        // Local copies shadow the fields for the pre-fill below.
        String item_names = this.item_names;
        String item_numbers = this.item_numbers;
        int item_total = this.item_total;

        if (item_numbers != null) {
            // With several numbers, both strings are split on commas and paired by index. names
            // needs at least as many entries as items, or names.get(i) throws. Example: "111,222"
            // with "A,B" gives two chips and a label built from 2 and item_total.
            if (!item_numbers.isEmpty() && item_numbers.contains(",")) {
                List<String> items = Arrays.asList(item_numbers.split(","));
                List<String> names = Arrays.asList(item_names.split(","));
                for (int i = 0; i < items.size(); i++) {
                    groupMembers.submitItem(names.get(i), items.get(i));
                }
                groupMembers.setEnabled(true);
                // The string resource is formatted with the chip count first and item_total
                // second.
                textView.setText(String.format(mContext.getString(R.string.group_participants), items.size(), item_total));
            } else if (!item_numbers.isEmpty() && !item_numbers.contains(",")) {
                //Catch it if it's a single contact
                groupMembers.submitItem(item_names, item_numbers);
                // A non-empty string without a comma is one member, so the count in the label is
                // 1.
                groupMembers.setEnabled(true);
                textView.setText(String.format(mContext.getString(R.string.group_participants), 1, item_total));
            }
        }

        // For a stored channel, the title and image come from the local database. An empty title
        // leaves the subject field unchanged.
        if(channelId!=-1){
            String getGroupTitle = new ContactsDatabase(mContext).getGroupNameFromChannelID(channelId);
            if(!getGroupTitle.isEmpty()) {
                groupSubject.setText(getGroupTitle);
            }

            long groupImageId = new ContactsDatabase(mContext).getGroupImageIdFromChannel(channelId);
            // -1 means the channel has no stored image. An empty local path also skips the
            // preview.
            if(groupImageId!=-1){
                String groupImagePath = new ContactsDatabase(mContext).getImageLocalPath(groupImageId);
                if(!groupImagePath.isEmpty()) {
                    // get image
                    filePath = groupImagePath;
                    // The String overload also puts the rotated bitmap into the avatar view, so
                    // the following setImageBitmap repeats that.
                    selectedImageBitmap = previewGalleryImage(groupImagePath);
                    if (selectedImageBitmap != null) {
                        profileImageGroup.setImageBitmap(selectedImageBitmap);
                    }

                }
            }

        }
        // The callback reruns on theme changes. Lollipop and later get a ripple drawable. Older
        // versions get a shape drawable sized from the button's width and height at that moment.
        LiveViewManager.registerView(CAPreference.THEME, this, key -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fabDone.setBackground(ThemeManager.getPressedColorRippleDrawable());
            } else {
                fabDone.setBackground(ThemeManager.getPressedColorShapeDrawable(fabDone.getWidth(), fabDone.getHeight()));

            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host does not implement the listener interface.
        if (context instanceof CreateGroupSetupFragment.OnFragmentInteractionListener) {
            mListener = (CreateGroupSetupFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each chip destination passes through PhoneNumberUtils.stripSeparators, which drops
     * non-dialable characters. For example, "(555) 123-4567" becomes "5551234567". An empty chip
     * list gives an empty array.
     */
    @Override
    public String[] getRecipientAddresses() {

        DrawableRecipientChip[] chips = groupMembers.getRecipients();
        String[] addresses = new String[chips.length];

        for (int i = 0; i < chips.length; i++) {
            String destination = chips[i].getEntry().getDestination();
            addresses[i] = PhoneNumberUtils.stripSeparators(destination);
        }

        return addresses;
    }

    /**
     * Display names in the same order as getRecipientAddresses, one per chip.
     */
    public String[] getRecipientNames() {

        DrawableRecipientChip[] chips = groupMembers.getRecipients();
        String[] names = new String[chips.length];

        for (int i = 0; i < chips.length; i++) {
            String name = chips[i].getEntry().getDisplayName();
            names[i] = name;
        }

        return names;
    }

    /**
     * Shows a progress dialog and disables the done button, builds the form parameters, and posts
     * them. Each path in the response handler that calls onUpdatingSuccess or onUpdatingFailed
     * dismisses the dialog and re-enables the button.
     */
    private void createOrUpdateGroup(final String[] recipientsArray, final String[] recipientsArrayNames) {

        progressDialog = new ProgressDialog(mContext, R.style.AppTheme_PopupOverlay);
        // wrap the dialog window to its content
        Objects.requireNonNull(progressDialog.getWindow()).setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Disabling the button prevents a second tap from sending another request while this one
        // is in flight.
        fabDone.setEnabled(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Updating Group...");
        progressDialog.show();

        //send data to the server
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("userID", user.getUserID());
        params.put("apiKey", user.getApiKey());
        JSONArray arrNumbers = new JSONArray();
        // Each number is stripped again and converted by Utils.getNumberToE164, giving an array of
        // {"number": ...} objects. If a JSONException occurs, the array keeps the entries put so
        // far and is still sent.
        try {
            for (int i = 0; i < recipientsArray.length; i++) {

                arrNumbers.put(i, new JSONObject().put("number", Utils.getNumberToE164(String.valueOf(PhoneNumberUtils.stripSeparators(recipientsArray[i])))));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The array goes as a single form field holding its JSON text.
        params.put("targetUserNumbers", arrNumbers.toString());
        // The subject is trimmed, so surrounding spaces are not sent.
        params.put("groupName", Objects.requireNonNull(groupSubject.getText()).toString().trim());
        params.put("channelID", channelId);
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        File myFile = null;

        // An image is attached only when a bitmap was produced, and filePath names the file. jpg
        // and jpeg files go through ImageUtils.getNewCompressImage. Other extensions upload the
        // original file. The extension is also sent as "mime".
        if (selectedImageBitmap != null) {

            String file_extn = ImageUtils.getFileExt(filePath);
            if (file_extn.equalsIgnoreCase("jpg") || file_extn.equalsIgnoreCase("jpeg")) {
                myFile = ImageUtils.getNewCompressImage(filePath);
            } else {
                myFile = new File(filePath);
            }
            // The 20000 ms timeout and forced multipart content type apply only to requests that
            // carry an image.
            client.setTimeout(20000); // timeout to a longer period
            params.setForceMultipartEntityContentType(true);
            params.put("mime", file_extn);
            try {
                params.put("image", myFile);
            } catch (FileNotFoundException e) {
                System.out.println("FileNotFoundException image path: " + myFile);
            }

        }

        client.post(QuickCommonAPIs.CREATE_OR_UPDATE_GROUP_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8. The state, message, data and errorCode keys
                    // are all required, and a missing one throws JSONException, which the catch
                    // below handles as a failure.
                    JSONObject jsonObject = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    Log.d(TAG, "callMessage() jsonObject: " + jsonObject);
                    String state = jsonObject.getString("state");
                    String message = jsonObject.getString("message");
                    String data = jsonObject.getString("data");
                    int errorCode = jsonObject.getInt("errorCode");

                    // The code handles only the states "Success" and "Fail", and under "Success"
                    // only errorCodes 112, 111 and 114. Any other value runs neither
                    // onUpdatingSuccess nor onUpdatingFailed.
                    if (state.equals("Success")) {
                        // errorCode 112 is handled as a failure. The user sees the "Update failed"
                        // toast from onUpdatingFailed and then this toast with the server message.
                        if (errorCode == 112) {
                            onUpdatingFailed();
                            Toast.makeText(mContext, "Creation of Group Fail: " + message, Toast.LENGTH_LONG).show();

                        } else if (errorCode == 111) {
                            // data is a JSON string whose "channel" value is itself JSON text, so
                            // the code parses it twice.
                            String channelJson = new JSONObject(data).getString("channel");
                            //create channel object from json
                            JSONObject jsonChannel = new JSONObject(channelJson);
                            CChannel channel = new CChannel();
                            channel.setChannelID(jsonChannel.getLong("channelID"));
                            channel.setName(jsonChannel.getString("name"));
                            channel.setTopicID(jsonChannel.getString("topicID"));
                            channel.setUserIDs(jsonChannel.getString("userIDs"));
                            channel.setCreatedBy(jsonChannel.getInt("createdBy"));
                            channel.setCreatedAt(jsonChannel.getString("createdAt"));
                            channel.setUpdatedAt(jsonChannel.getString("updatedAt"));
                            channel.setGroupProfileImageID(jsonChannel.getLong("groupProfileImageID"));
                            channel.setGroupProfileImagePath(jsonChannel.getString("groupProfileImagePath"));

                            // The channel is stored locally, then a conversation row ties threadId
                            // to the new channel id.
                            db.addChannel(channel);

                            //link the thread to the channel
                            CMessageConversion messageConversion = new CMessageConversion();
                            messageConversion.setThreadID(threadId);
                            messageConversion.setChannelID(jsonChannel.getLong("channelID"));
                            messageConversion.setCreatedAt(jsonChannel.getString("createdAt"));

                            db.addMessageConversion(messageConversion);

                            //If group icon exists, download it
                            if (channel.getGroupProfileImageID() != -1) {

                                //create image object from json
                                CImage image = new CImage();
                                image.setImageID(channel.getGroupProfileImageID());
                                image.setName("");
                                image.setPathSmall("");
                                image.setPathLarge(channel.getGroupProfileImagePath());
                                image.setCreatedAt(channel.getCreatedAt());
                                image.setUpdatedAt(channel.getUpdatedAt());
                                image.setUserID(channel.getCreatedBy());
                                image.setChannelID(channel.getChannelID());

                                long imageId = new ContactsDatabase(mContext).addImage(image);
                                downloadGroupImage(image.getPathLarge(), imageId);

                            }

                            //open group chat
                            onUpdatingSuccess();

                            //add a notice message to the outbox
                            GroupSmsHelper.addMessageToOutbox(mContext, mContext.getString(R.string.new_group_created_by) + " Me[Data Messaging]", threadId);


                            openTheGroupConversation(recipientsArray, recipientsArrayNames, channel.getChannelID());

                        } else if (errorCode == 114) {
                            //response updated
                            String channelJson = new JSONObject(data).getString("channel");
                            //create channel object from json
                            JSONObject jsonChannel = new JSONObject(channelJson);
                            CChannel channel = new CChannel();
                            channelId = jsonChannel.getLong("channelID");
                            channel.setChannelID(jsonChannel.getLong("channelID"));
                            channel.setName(jsonChannel.getString("name"));
                            channel.setTopicID(jsonChannel.getString("topicID"));
                            channel.setUserIDs(jsonChannel.getString("userIDs"));
                            channel.setCreatedBy(jsonChannel.getInt("createdBy"));
                            channel.setCreatedAt(jsonChannel.getString("createdAt"));
                            channel.setUpdatedAt(jsonChannel.getString("updatedAt"));
                            long groupProfileId = jsonChannel.getLong("groupProfileImageID");
                            channel.setGroupProfileImageID(jsonChannel.getLong("groupProfileImageID"));
                            channel.setGroupProfileImagePath(jsonChannel.getString("groupProfileImagePath"));
                            // When the server reports an image, its path is compared
                            // case-insensitively with the stored one. Only a different path adds
                            // an image row and starts a download. Example: stored "a.jpg" and
                            // server "b.jpg" triggers a download, while equal paths skip it. Every
                            // sub-branch opens the conversation.
                            if (groupProfileId != -1) {


                                //check if group image exists in db
                                String profileImageExists = new ContactsDatabase(mContext).getGroupProfileImagePath(channelId);
                                if (!profileImageExists.equalsIgnoreCase(channel.getGroupProfileImagePath())) {

                                    //create image object from json
                                    CImage image = new CImage();
                                    image.setImageID(channel.getGroupProfileImageID());
                                    image.setName("");
                                    image.setPathSmall("");
                                    image.setPathLarge(channel.getGroupProfileImagePath());
                                    image.setCreatedAt(channel.getCreatedAt());
                                    image.setUpdatedAt(channel.getUpdatedAt());
                                    image.setUserID(channel.getCreatedBy());
                                    image.setChannelID(channel.getChannelID());

                                    long imageId = new ContactsDatabase(mContext).addImage(image);

                                    downloadGroupImage(image.getPathLarge(), imageId);

                                    onUpdatingSuccess();
                                    openTheGroupConversation(recipientsArray, recipientsArrayNames, channel.getChannelID());

                                } else {
                                    onUpdatingSuccess();
                                    openTheGroupConversation(recipientsArray, recipientsArrayNames, channel.getChannelID());
                                }
                                //check if group image is same, do not download yet

                            } else {

                                //open group chat
                                onUpdatingSuccess();

                                //add a notice message to the outbox
                                GroupSmsHelper.addMessageToOutbox(mContext, mContext.getString(R.string.group_updated_by) + " Me[Data Messaging]", threadId);

                                openTheGroupConversation(recipientsArray, recipientsArrayNames, channel.getChannelID());
                            }

                            // These writes still run after openTheGroupConversation, because
                            // Activity.finish does not stop the current callback.
                            db.addChannel(channel);

                            //link the thread to the channel
                            CMessageConversion messageConversion = new CMessageConversion();
                            messageConversion.setThreadID(threadId);
                            messageConversion.setChannelID(jsonChannel.getLong("channelID"));
                            messageConversion.setCreatedAt(jsonChannel.getString("createdAt"));

                            db.addMessageConversion(messageConversion);

                        }

                    } else if (state.equals("Fail")) {

                        // The server rejected the request. The button and dialog are reset, and
                        // the server message is shown.
                        onUpdatingFailed();
                        //show Toast message
                        Toast.makeText(mContext, "Create Group Fail: " + message, Toast.LENGTH_LONG).show();

                        Log.d(TAG, "callMessage() jsonObject: " + jsonObject);
                    }

                } catch (JSONException e) {
                    // A malformed reply or missing key falls back to the failure path, and the
                    // exception text is shown.
                    onUpdatingFailed();

                    Toast.makeText(mContext, "Create Group Fail: " + e, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // loopj calls onFailure for non-2xx status codes and connection errors. The fixed
                // message is shown after the generic failure toast.
                onUpdatingFailed();
                Toast.makeText(mContext, "Create Group Failure Connection", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * The gallery opens only when storage permission is already granted. Otherwise this call only
     * issues the permission request.
     */
    public void pickImagesFromGallery() {
        if (!permissions.hasPermissionForExternalStorage()) {
            permissions.requestPermissionForExternalStorage();
        } else {
            callGallery();
        }

    }

    /**
     * With a resolved thread, the host activity finishes and the message list opens for threadId.
     * Otherwise the host goes back. The recipient arrays and channelID parameters are not read
     * here.
     */
    private void openTheGroupConversation(String[] recipientsArray, String[] recipientsArrayNames, long channelID) {

        if (threadId != -1) {
            mContext.finish();

            MessageListActivity.launchLegacy(mContext, threadId, -1, null, true, null, false, true, -1, "");


        } else {
            mContext.onBackPressed();
        }
    }


    /**
     * Opens a picker for external image content with GALLERY_IMAGE_REQUEST_CODE. When no app
     * handles the intent, a short toast is shown instead, provided the context is still set.
     */
    public void callGallery() {

        try {
            Intent i = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, Constants.GALLERY_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException anfe) {
            if (mContext != null) {
                String errMessage = mContext.getResources().getString(R.string.attachment_app_not_found);
                Toast.makeText(mContext, errMessage, Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Results are told apart by request code: gallery pick, image capture, or any other code.
     * RESULT_OK relies on data carrying a Uri for the gallery and other branches.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.GALLERY_IMAGE_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                galleryURI = data.getData();
                // When Utils.getPath yields no file path, the Uri overload finds one through the
                // MediaStore DATA column and stores it in filePath.
                filePath = Utils.getPath(mContext, galleryURI);

                if (filePath != null && !filePath.equalsIgnoreCase("")) {
                    selectedImageBitmap = previewGalleryImage(filePath);
                } else {
                    selectedImageBitmap = previewGalleryImage(galleryURI);


                }
                profileImageGroup.setImageBitmap(selectedImageBitmap);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Console.t("User cancelled image capture");
            } else {
                Console.t("Sorry! Failed to capture image");
            }

        } else if (requestCode == Constants.REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // filePath is resolved from the galleryURI held before this result, and only then
                // does the Uri from data replace galleryURI.
                filePath = Utils.getPath(mContext, galleryURI);

                if (data != null) {
                    galleryURI = data.getData();
                }

                if (filePath != null && !filePath.equalsIgnoreCase("")) {
                    selectedImageBitmap = previewGalleryImage(filePath);

                } else {
                    selectedImageBitmap = previewGalleryImage(galleryURI);
                }

                Bitmap bitmap = previewGalleryImage(filePath);
                profileImageGroup.setImageBitmap(bitmap);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Console.t("User cancelled image capture");
            } else {
                Console.t("Sorry! Failed to capture image");
            }

        } else {
            // This branch only previews. The String overload leaves filePath and
            // selectedImageBitmap untouched, while the Uri overload updates both.
            if (resultCode == Activity.RESULT_OK) {
                Uri contactUri = data.getData();
                String path = Utils.getPath(mContext, contactUri);

                Bitmap bitmap;
                if (path != null
                        && !path.equalsIgnoreCase("")) {
                    bitmap = previewGalleryImage(path);

                } else {
                    bitmap = previewGalleryImage(contactUri);

                }


                profileImageGroup.setImageBitmap(bitmap);


            } else if (resultCode == Activity.RESULT_CANCELED) {
                Console.t("User cancelled image capture");
            } else {
                Console.t("Sorry! Failed to capture image");
            }

        }

    }


    /**
     * Queries the MediaStore DATA column for the Uri. It returns null when the query gives no
     * cursor or no rows. Otherwise it stores the path in filePath and the decoded bitmap in
     * selectedImageBitmap. No orientation matrix is applied here.
     */
    public Bitmap previewGalleryImage(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Objects.requireNonNull(getActivity());
        Cursor cursor = ((FragmentActivity) getActivity()).getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            int columnIndex = cursor.getColumnIndex(projection[0]);
            filePath = cursor.getString(columnIndex);
        } finally {
            // Closing in finally also covers the early return on an empty cursor.
            cursor.close();
        }

        selectedImageBitmap = Utils.get_bitmap_from_filepath(filePath);
        return selectedImageBitmap;
    }

    /**
     * Decodes a compressed bitmap, rotates it with the orientation matrix ImageUtils derives from
     * the file, and sets it on the avatar. It does not change filePath or selectedImageBitmap.
     */
    public Bitmap previewGalleryImage(String selectedImagePath) {
        Bitmap myBitmap = Utils.compress_bitmap_from_filepath(selectedImagePath);
        Matrix matrix = ImageUtils.orientationMatrix(selectedImagePath);

        // The filter flag true smooths the transformed pixels when the matrix scales or rotates.
        Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
        profileImageGroup.setImageBitmap(rotatedBitmap);

        return rotatedBitmap;

    }

    /**
     * Re-enables the done button and dismisses the dialog only if it is still showing, so repeated
     * calls do nothing extra.
     */
    public void onUpdatingSuccess() {

        fabDone.setEnabled(true);

        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Shows a generic toast on top of any message the caller shows, then resets the dialog and
     * button the same way as onUpdatingSuccess.
     */
    public void onUpdatingFailed() {
        Toast.makeText(mContext, "Update failed", Toast.LENGTH_LONG).show();
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        fabDone.setEnabled(true);

    }

    // download the group image in the background
    private void downloadGroupImage(String imagePath, long imageLocalId) {

        // The service receives the server image path under "path" and the local image row id under
        // "imageID", not the server's image id.
        Intent i = new Intent(mContext, DownloadImageService.class);
        i.putExtra("path", imagePath);
        i.putExtra("imageID", imageLocalId);
        mContext.startService(i);

    }

    /**
     * An empty interface. onAttach requires the host activity to implement it.
     */
    public interface OnFragmentInteractionListener {

    }
}
