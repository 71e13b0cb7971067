/*
 * Shows the members of one conversation, lets the user rename a group thread and set its picture,
 * and opens a per-contact action dialog from each member row. onCreate loads the conversation from
 * the thread_id extra, reads the name column of MeiUserContentProvider rows into a set, and fills
 * a RecyclerView whose RecipientAdapter sends row taps to createContactDialog. Image changes run
 * as pick-then-crop activity chains keyed by request codes 23 to 28, resolved in onActivityResult
 * and the static onDialogResult. The static lastSelected field carries the chosen contact across
 * those round trips, so it must be set before a contact or user picture result arrives. A contact
 * listener attached between onStart and onStop refreshes the title through OnUpdate.
 */
package com.zenrilor.messaging.ui.meimembers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.BlockedConversationHelper;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.crushh.events.UpdateConversationEvent;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Content;
import com.zenrilor.messaging.data.Conversation;
import com.zenrilor.messaging.database.MeiUserContentProvider;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.CropImageActivity;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.contacts_list.ContactListActivity;
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragment;
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragmentLegacy;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiEditText;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;

import java.io.File;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class RecipientView extends CACompatActivity {
    /**
     * Contact most recently tapped or chosen in a dialog, shared by every instance;
     * setContactPicture and setUserPicture read it when a crop result returns, because the
     * activity result itself carries only the image.
     */
    static Contact lastSelected;
    /**
     * Shared across instances; released in onActivityResult after a thread-image crop or a
     * contact-picture crop returns.
     */
    private static Content cached;
    CACompatActivity mContext;
    RecipientAdapter adapter;
    /**
     * Values of the name column from MeiUserContentProvider; a member row shows its indicator when
     * the member's separator-stripped number is in this set.
     */
    HashSet<String> meiContacts;
    String initialTitle;
    /**
     * Phone numbers of the conversation members, in the order the adapter shows them; empty when
     * no thread id was passed.
     */
    String[] recipients;
    long threadId;
    Conversation mConversation;
    Unbinder unbinder;
    @BindView(R.id.thread_name)
    MAEmojiEditText threadName;
    @BindView(R.id.add_contact)
    View addContact;
    @BindView(R.id.thread_title)
    CATextView threadTitle;
    @BindView(R.id.avatar_view)
    AvatarView avatarView;
    @BindView(R.id.recipient_recycler)
    RecyclerView mRecyclerView;
    /**
     * True when the thread has a single recipient whose number starts with +858 or +859. Such a
     * thread hides the add-contact row and the number text, always shows the indicator, and
     * ignores row taps.
     */
    private boolean specialThread = false;
    /**
     * Posts OnUpdate through runOnUiThread because it touches views; the listener is attached only
     * between onStart and onStop.
     */
    Contact.UpdateListener mContactListener = contact -> mContext.runOnUiThread(this::OnUpdate);

    /**
     * Lets other screens set the contact that a later contact or user picture result will apply
     * to.
     */
    public static void setSelected(Contact contact) {
        lastSelected = contact;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bound view references; the annotated fields are null after this.
        unbinder.unbind();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipient_view);
        unbinder = ButterKnife.bind(this);

        // -1 is the default when the extra is absent; in that case no conversation is loaded and
        // the screen closes.
        threadId = getIntent().getLongExtra("thread_id", -1);
        // Without a thread there is nothing to show, so the activity closes before any view setup,
        // and the return keeps the rest of onCreate from using the unset conversation.
        if (threadId != -1) {
            mConversation = Conversation.get(this, threadId, true);
            recipients = mConversation.getRecipients().getNumbers();
        } else {
            recipients = new String[]{};
            finish();
            return;
        }

        specialThread = false;
        // Exactly one recipient with one of these prefixes marks a special thread; a group
        // containing such a number does not.
        if (recipients.length == 1 && (recipients[0].startsWith("+858") || recipients[0].startsWith("+859"))) {
            specialThread = true;
        }

        mContext = this;

        //Get database contracts
        String[] projection = {
                "_id",
                "userID",
                "name"
        };

        ContentResolver cr = getContentResolver();
        // Rows come back sorted by name; only column index 2, the name column in the projection,
        // is read.
        Cursor cur = cr.query(MeiUserContentProvider.CONTENT_URI, projection, null, null, "name ASC");


        //get all mei contacts


        meiContacts = new HashSet<>();

        // A null cursor or an empty result leaves meiContacts empty, so no row shows the
        // indicator.
        if (cur != null && cur.moveToFirst()) {
            do {
                meiContacts.add(cur.getString(2));

            } while (cur.moveToNext());
        }
        if (cur != null) cur.close();

        showBackButton(true);
        initialTitle = mConversation.getThreadName().toString();
        setTitle(initialTitle);

        // Must run after initialTitle is set, because that title becomes the field's text or its
        // hint.
        setupThreadNameEdit();
        mRecyclerView = findViewById(R.id.recipient_recycler);
        // The adapter reads meiContacts and specialThread while binding, so both are filled before
        // it is created.
        adapter = new RecipientAdapter(recipients);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);

        View addContactLayout = findViewById(R.id.add_contact);
        ImageView addContactBtn = findViewById(R.id.add_contact_btn);
        CATextView addContactText = findViewById(R.id.text_add_contact);

        if (specialThread) {
            addContactLayout.setVisibility(View.GONE);
        }

        addContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current member numbers to the contact list under addresses and closes
                // this screen instead of waiting for a result.
                Intent intent = new Intent(mContext, ContactListActivity.class);
                intent.putExtra("addresses", recipients);
                startActivity(intent);
                mContext.finish();
            }
        });


        bindAvatar();
        // These callbacks run again whenever the background or theme preference changes,
        // recoloring the add-contact row and the page background.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
            addContactText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            findViewById(android.R.id.content).setBackgroundColor(ThemeManager.getBackgroundColor());
        });
        LiveViewManager.registerView(CAPreference.THEME, this, key -> {
            addContactBtn.setColorFilter(ThemeManager.getTextOnColorPrimary());
            addContactBtn.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        });

    }

    /**
     * Shows the name editor, title and avatar only for two or more recipients. With an alternative
     * title set, the field holds that title and the hint shows the joined member names; otherwise
     * the field starts empty with the current title as its hint. Edits update the activity title
     * as typed and are saved to the conversation after each change, on focus loss and on the Done
     * action.
     */
    private void setupThreadNameEdit() {
        if (mConversation.getRecipients().size() <= 1) {
            threadName.setVisibility(View.GONE);
            threadTitle.setVisibility(View.GONE);
            avatarView.setVisibility(View.GONE);
        } else {
            threadName.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            threadName.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());

            threadName.setVisibility(View.VISIBLE);
            threadTitle.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.VISIBLE);

            if (mConversation.hasAlternativeTitle()) {
                threadName.setHint(mConversation.getRecipients().formatNames(", "));
                threadName.setText(initialTitle);
            } else {
                threadName.setHint(initialTitle);
            }

            threadName.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // An empty field falls back to the joined member names, e.g. members Ann and
                    // Bo give the title "Ann, Bo".
                    RecipientView.this.setTitle(!threadName.getText().toString().isEmpty() ? threadName.getText().toString() : mConversation.getRecipients().formatNames(", "));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Saves after every change, so clearing the field stores an empty name.
                    mConversation.setThreadName(threadName.getText().toString());
                }
            });

            threadName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (threadId != -1)
                            mConversation.setThreadName(threadName.getText().toString());
                    }
                }
            });

            threadName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        mConversation.setThreadName(threadName.getText().toString());
                    }
                    // Returning false leaves the event unconsumed, so the default Done handling
                    // still runs after the save.
                    return false;
                }
            });
        }
    }

    /**
     * Shows the group image stored as a file path on the conversation, or no image when the path
     * is empty, and labels the avatar with the member count, e.g. three members give "3". Tapping
     * it starts an image pick with request 23, which onDialogResult turns into a crop with request
     * 24.
     */
    public void bindAvatar() {

        String output = mConversation.getRecipients().size() + "";
        final String customAvatar = mConversation.getGroupImage();

        // Clears any contact link on the view before the group image is set.
        avatarView.assignContactUri(null);
        if (!customAvatar.isEmpty()) {
            final Drawable imageDrawable = Drawable.createFromPath(customAvatar);
            avatarView.setImageDrawable(imageDrawable);
        } else {
            avatarView.setImageDrawable(null);
        }
        avatarView.setContactName(output);

        avatarView.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            startActivityForResult(i, 23);
        });
    }

    /*
     *Thread image action activity result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Picks (23, 25, 27) and the contact and user picture crops (26, 28) are handled by
        // onDialogResult; a handled result refreshes the member rows so a new contact picture can
        // appear.
        if (RecipientView.onDialogResult(mContext, requestCode, resultCode, data)) {
            adapter.notifyDataSetChanged();
        }


        // Request 24 is the crop of the thread image; the path of the returned URI is stored as
        // the group image and then shown by bindAvatar. A cancelled crop leaves the old image.
        if (requestCode == 24) {
            if (resultCode == Activity.RESULT_OK) {
                mConversation.setGroupImage(data.getData().getPath());
                bindAvatar();
            }
        }
        if (requestCode == 24 || (requestCode == 26 && cached != null)) {
            if (cached != null) cached.close();
        }
    }

    /**
     * Handles picked and cropped images for the thread, contact and user pictures.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @return whether the result was handled
     */
    public static boolean onDialogResult(CACompatActivity context, int requestCode, int resultCode, Intent data) {
        boolean result = false;
        // Each pick request (23, 25, 27) forwards the chosen image to CropImageActivity under its
        // paired crop code (24, 26, 28), so the crop result returns to the given activity's
        // onActivityResult.
        if (requestCode == 23) {
            if (resultCode == Activity.RESULT_OK) {

                // A result without a URI is reported as unhandled and no crop starts.
                if (data.getData() == null) {
                    return false;
                }


                Intent cropIntent = new Intent(context, CropImageActivity.class);
                cropIntent.setDataAndType(data.getData(), data.getType());
                context.startActivityForResult(cropIntent, 24);
                result = true;
            }
        }
        if (requestCode == 25) {
            if (resultCode == Activity.RESULT_OK) {

                if (data.getData() == null) {
                    return false;
                }


                Intent cropIntent = new Intent(context, CropImageActivity.class);
                cropIntent.setDataAndType(data.getData(), data.getType());
                context.startActivityForResult(cropIntent, 26);
                result = true;
            }
        }
        if (requestCode == 27) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getData() == null) {
                    return false;
                }
                Intent cropIntent2 = new Intent(context, CropImageActivity.class);
                cropIntent2.setDataAndType(data.getData(), data.getType());
                context.startActivityForResult(cropIntent2, 28);
                result = true;
            }
        }

        // Crop results for contact and user pictures apply the cropped image to lastSelected; crop
        // code 24 is left to the caller.
        if (requestCode == 26) {
            if (resultCode == Activity.RESULT_OK) {
                setContactPicture(context, data.getData());
                result = true;
            }

        }
        if (requestCode == 28) {
            if (resultCode == Activity.RESULT_OK) {
                setUserPicture(context, data.getData());
                result = true;
            }

        }
        // False for codes this method does not own and for cancelled results, so callers can run
        // their own handling.
        return result;
    }

    /**
     * Applies only when lastSelected is a saved contact. Without the write-contacts permission it
     * only requests it and the picture is not applied, so the user must pick again after granting.
     */
    public static void setContactPicture(CACompatActivity context, Uri uri) {
        if (lastSelected != null && lastSelected.existsInDatabase()) {
            Permissions permissions = new Permissions(context);
            if (permissions.hasPermissionsToWriteContacts()) {
                lastSelected.setContactPicture(context, uri);
                // The cropped file is deleted once stored on the contact, and then both
                // conversation list variants reload.
                if ((uri.getPath() != null)) {
                    new File(uri.getPath()).delete();
                }
                ConversationListFragmentLegacy.Companion.getInstance().initLoaderManager();
                ConversationListFragment.Companion.getInstance().loadConversations();

            } else {
                permissions.requestWriteContactsPermission();
            }
        }
    }

    /**
     * Same flow as setContactPicture, but only for the contact that isMe reports as the device
     * user, and with no conversation list reload.
     */
    public static void setUserPicture(CACompatActivity context, Uri uri) {
        if (lastSelected != null && lastSelected.isMe()) {
            Permissions permissions = new Permissions(context);
            if (permissions.hasPermissionsToWriteContacts()) {
                lastSelected.setUserPicture(context, lastSelected, uri);
                if ((uri.getPath() != null)) {

                    new File(uri.getPath()).delete();
                }

            } else {
                permissions.requestWriteContactsPermission();
            }
        }
    }

    /**
     * Builds the per-contact action menu; each item carries a numeric id that the click handler
     * switches on. Items depend on state: view details (1) for saved contacts or add to contacts
     * (2) otherwise, message (3) when enableMessage, call (6) when CALL_PHONE is granted, set
     * picture (7) for saved contacts, and unblock (5) when the number's thread or future messages
     * are blocked, else block (4).
     */
    public static void createContactDialog(Contact contact, CACompatActivity context, boolean enableMessage) {
        CADialog dialog = new CADialog();
        dialog.setContext(context);
        dialog.setTitle(contact.getName());

        if (contact.existsInDatabase()) {
            dialog.addMenuItem(context.getString(R.string.view_contact_details), 1);
        } else {
            dialog.addMenuItem(context.getString(R.string.add_number_to_contacts), 2);
        }

        if (enableMessage) dialog.addMenuItem(context.getString(R.string.message_) + contact.getName(), 3);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            dialog.addMenuItem(context.getString(R.string.call_) + contact.getName(), 6);
        }

        if (contact.existsInDatabase())
            dialog.addMenuItem(context.getString(R.string.set_) + contact.getName() + context.getString(R.string.contact_picture), 7);

        SharedPreferences prefs = context.getPrefs();
        // A contact counts as blocked if either its thread id or its number is on a block list;
        // block and unblock both act on the two together.
        if (BlockedConversationHelper.isConversationBlocked(prefs, Utils.getOrCreateThreadId(context, contact.getNumber()))
                || BlockedConversationHelper.isFutureBlocked(prefs, contact.getNumber())) {
            dialog.addMenuItem(context.getString(R.string.unblock_contact_) + contact.getName(), 5);
        } else {
            dialog.addMenuItem(context.getString(R.string.block_) + contact.getName(), 4);

        }
        dialog.buildMenu((parent, view, position, id) -> {
            // Recording the contact here lets the picture result from item 7 (pick 25, then crop
            // 26) reach setContactPicture for this contact.
            lastSelected = contact;
            switch ((int) id) {
                case 1:
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(contact.getUri());
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(viewIntent);
                    break;
                case 2:
                    MessageUtils.addToContacts(context, PhoneNumberUtils.stripSeparators(lastSelected.getNumber()));
                    break;
                case 3:
                    Intent intent = new Intent(context, MessageListActivity.class);
                    // The number is sent without separators, e.g. "555-0100" becomes "5550100",
                    // and the current screen closes after the message list starts.
                    String[] conversationData = new String[]{PhoneNumberUtils.stripSeparators(contact.getNumber())};
                    intent.putExtra("addresses", conversationData);
                    context.startActivity(intent);
                    context.finish();
                    break;
                case 4:
                    CADialog blockDialog = new CADialog();
                    blockDialog.setContext(context);
                    blockDialog.setTitle(R.string.block_contact);
                    blockDialog.setMessage(R.string.are_you_sure_block_contact);
                    blockDialog.setNegativeButton(R.string.no_upper, null);
                    blockDialog.setPositiveButton(R.string.yes_upper, v1 -> {
                        // Runs only after the user confirms with Yes; No closes the dialog without
                        // blocking.
                        BlockedConversationHelper.blockFutureConversation(prefs, contact.getNumber());
                        BlockedConversationHelper.blockConversation(prefs, Utils.getOrCreateThreadId(context, contact.getNumber()));

                    });
                    blockDialog.show();


                    break;
                case 5:
                    CADialog unblockDialog = new CADialog();
                    unblockDialog.setContext(context);
                    unblockDialog.setTitle(R.string.unblock_contact);
                    unblockDialog.setMessage(R.string.are_you_sure_unblock_contact);
                    unblockDialog.setNegativeButton(R.string.no_upper, null);
                    unblockDialog.setPositiveButton(R.string.yes_upper, v1 -> {
                        BlockedConversationHelper.unblockFutureConversation(prefs, contact.getNumber());
                        BlockedConversationHelper.unblockConversation(prefs, Utils.getOrCreateThreadId(context, contact.getNumber()));

                    });
                    unblockDialog.show();

                    break;
                case 6:
                    // Permission is checked again because the earlier check ran only when the menu
                    // was built.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                    phoneIntent.setData(Uri.parse("tel:" + contact.getNumber()));
                    context.startActivity(phoneIntent);
                    break;
                case 7:
                    Intent i2 = new Intent(Intent.ACTION_PICK);
                    i2.setType("image/*");
                    // The result reaches onDialogResult as request 25, which starts the crop.
                    context.startActivityForResult(i2, 25);
                    break;
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.menu_recipient_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow enabled by showBackButton acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so contact changes refresh this screen only while
        // it is visible.
        Contact.addListener(mContactListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        Contact.removeListener(mContactListener);
    }

    /**
     * Runs on the UI thread after a contact change: re-reads the thread name, reapplies the title
     * and the name editor, and posts UpdateConversationEvent on the default EventBus.
     */
    public void OnUpdate() {
        initialTitle = mConversation.getThreadName().toString();
        setTitle(initialTitle);
        setupThreadNameEdit();
        EventBus.getDefault().post(new UpdateConversationEvent());

    }

    /**
     * Shows one row per recipient number, resolving each to a Contact when the row binds and
     * sending taps to the contact dialog.
     */
    private class RecipientAdapter extends RecyclerView.Adapter<MeiMembersViewHolder>
            implements RecyclerCursorAdapter.ItemClickListener<Contact> {

        String[] recipients;

        public RecipientAdapter(String[] recipients) {
            this.recipients = recipients;
        }

        @Override
        public MeiMembersViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            View view = LayoutInflater.from(mContext.getApplicationContext())
                    .inflate(R.layout.adapter_contacts, parent, false);
            // Recolor callbacks are registered against the adapter and rerun for each created row
            // when the background or theme preference changes.
            LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> view.setBackground(ThemeManager.getRippleBackground()));
            final MeiMembersViewHolder holder = new MeiMembersViewHolder(mContext, view);
            LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
                holder.root.setBackground(ThemeManager.getRippleBackground());
                holder.nameText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                holder.numberText.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            });

            LiveViewManager.registerView(CAPreference.THEME, this, key -> {

                holder.contactMei.setTextColor(ThemeManager.getTextOnColorPrimary());
                holder.indicatorBg.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(final MeiMembersViewHolder holder,
                                     int position) {
            // The Contact is looked up again on every bind rather than kept per position.
            final Contact contact = Contact.get(recipients[position], false, true);

            holder.mClickListener = this;
            // Taps on the root, name, number and avatar all call onItemClick with this row's
            // contact.
            holder.root.setOnClickListener(v -> holder.mClickListener.onItemClick(contact, holder.root));
            holder.nameText.setOnClickListener(v -> holder.mClickListener.onItemClick(contact, holder.root));

            holder.numberText.setOnClickListener(v -> holder.mClickListener.onItemClick(contact, holder.root));
            holder.mAvatarView.setOnClickListener(v -> holder.mClickListener.onItemClick(contact, holder.root));

            holder.mData = contact;
            holder.mContext = mContext;



                /*
                 * Sets type for contact name text
                 */
            holder.nameText.setType(0);


                /*
                 * Sets type for contact number text
                 */
            holder.numberText.setType(2);
            holder.numberText.setMaxLines(1);

            // When name and number are equal the number line is hidden so the same text is not
            // shown twice.
            if (contact.getName().equals(contact.getNumber())) {
                holder.nameText.setText(contact.getName());
                holder.numberText.setVisibility(View.GONE);
            } else {
                holder.nameText.setText(contact.getName());
                holder.numberText.setText(contact.getNumber());
                holder.numberText.setVisibility(View.VISIBLE);
            }

            // Separators are stripped before the lookup, e.g. "555-0100" is checked as "5550100".
            if (meiContacts.contains(PhoneNumberUtils.stripSeparators(contact.getNumber()))) {

                holder.contactMei.setVisibility(View.VISIBLE);
                holder.indicatorBg.setVisibility(View.VISIBLE);
            } else {
                holder.contactMei.setVisibility(View.GONE);
                holder.indicatorBg.setVisibility(View.GONE);
            }

            // Registers the holder for contact changes, then fills it once now so the row is
            // current without waiting for an update.
            Contact.addListener(holder);
            holder.onUpdate(contact);

            // Runs last so it overrides the indicator and number visibility chosen above.
            if (specialThread) {
                holder.contactMei.setVisibility(View.VISIBLE);
                holder.indicatorBg.setVisibility(View.VISIBLE);
                holder.numberText.setVisibility(View.GONE);
            }

            // Rows are recycled, so the tag is reset to the bound position on every bind.
            holder.parentLayout.setTag(position);

        }

        @Override
        public int getItemCount() {
            return recipients.length;
        }

        @Override
        public void onItemClick(Contact data, View v) {
            // Remembered even in special threads, though no dialog opens for them.
            lastSelected = data;
            if (specialThread) {
                return;
            }
            RecipientView.createContactDialog(data, mContext, true);
        }

        @Override
        public void onItemLongClick(Contact data, View v) {

        }
    }
}
