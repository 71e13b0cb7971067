/*
 * Lets the user pick members for a new group from the app's registered users and passes them on to
 * the setup step. A CursorLoader reads the rows whose userID is not -1 from
 * MeiUserContentProvider, sorted by name, into MeiMembersAdapter, and tapping a row adds that
 * contact as a chip in the mMembers field. A suggestion picked in that field is accepted only when
 * its number matches a loaded row; otherwise a dialog offers to invite the person by message. The
 * floating button joins the chips' addresses and names with commas and shows
 * CreateGroupSetupFragment in the activity's content frame. The static mContext and
 * createGroupMembersFragment fields are shared across instances and hold whatever was set most
 * recently.
 */
package com.zenrilor.messaging.ui.group;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactHelper;
import com.zenrilor.messaging.database.MeiUserContentProvider;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.RecipientProvider;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;
import com.zenrilor.messaging.ui.meimembers.MeiMembersAdapter;
import com.zenrilor.messaging.ui.meimembers.MeiMembersViewHolder;
import com.zenrilor.messaging.ui.view.AutoCompleteContactView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.utils.Permissions;

import java.util.HashSet;

public class CreateGroupMembersFragment extends CAFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                      RecyclerCursorAdapter.ItemClickListener<Contact>,
                                                                      AdapterView.OnItemClickListener,
                                                                      RecipientProvider {

    @BindView(R.id.empty_state)
    View mEmptyState;

    @BindView(R.id.empty_state_icon)
    ImageView mEmptyStateIcon;

    @BindView(R.id.empty_state_text)
    CATextView mEmptyStateText;

    @BindView(R.id.contactsRecyclerView)
    RecyclerView contactsRecyclerView;

    @BindView(R.id.compose_members)
    AutoCompleteContactView mMembers;
    @BindView(R.id.root)
    RelativeLayout mRoot;
    @BindView(R.id.fab)
    ImageButton fab;
    @BindView(R.id.scrollMembersView)
    ScrollView scrollView;
    /**
     * Created in onCreate with no cursor, filled in onLoadFinished and emptied on loader reset;
     * its rows also decide in onItemClick(AdapterView, ...) whether a picked contact counts as a
     * user.
     */
    MeiMembersAdapter meiMembersAdapter;
    /**
     * Static and shared by every instance. It is set in newInstance and again in onCreate from the
     * attached activity.
     */
    private static CACompatActivity mContext;

    /**
     * The tag under which CreateGroupActivity places this fragment and finds it again.
     */
    public static String TAG = CreateGroupMembersFragment.class.getSimpleName();

    /**
     * Static self-reference set in onCreate; the fab click reads the recipients through this field
     * rather than through the enclosing instance.
     */
    public static CreateGroupMembersFragment createGroupMembersFragment;
    /**
     * Passed by CreateGroupActivity as the fragment_type argument.
     */
    public static int CREATE_GROUP = 2;

    private CreateGroupSetupFragment mCreateGroupSetupFragment;

    private LinearLayoutManager mLayoutManager;
    /**
     * Row to scroll to after the next load; 0 means no scroll, and the value is reset to 0 once it
     * has been applied.
     */
    private int mPosition;
    Unbinder unbinder;
    Permissions permissions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the context set by newInstance with the activity actually attached, which
        // matters after recreation, because the system then builds the fragment without calling
        // newInstance.
        mContext = (CACompatActivity) getActivity();

        // Starts without a cursor; rows arrive in onLoadFinished. Every row is an app user, so none
        // is marked as one.
        meiMembersAdapter = new MeiMembersAdapter(mContext, new HashSet<>());
        meiMembersAdapter.setItemClickListener(this);
        mLayoutManager = new LinearLayoutManager(mContext);
        setHasOptionsMenu(true);

        // Published for the fab click listener set in onCreateView.
        createGroupMembersFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_create_members_group, container, false);

        // Must come before any use of mMembers or the empty-state views; the returned Unbinder is
        // kept in unbinder.
        unbinder = ButterKnife.bind(this, view);
        // Picks in the chip field's suggestion list come to onItemClick(AdapterView, ...) below,
        // which decides whether the field adds the chip.
        mMembers.setOnItemClickListener(this);

        permissions = new Permissions(getActivity());
        // Without contacts permission the loader is never started, so the list stays empty and the
        // empty state shows the permission text; with permission, onLoadFinished decides whether
        // the empty state is visible.
        if (permissions.hasPermissionsToReadContacts()) {

            mEmptyStateIcon.setColorFilter(getResources().getColor(R.color.theme_light_text_primary));
            contactsRecyclerView.setHasFixedSize(true);
            contactsRecyclerView.setLayoutManager(mLayoutManager);
            contactsRecyclerView.setAdapter(meiMembersAdapter);

            initLoaderManager();
        } else {

            mEmptyStateIcon.setColorFilter(getResources().getColor(R.color.theme_light_text_primary));
            mEmptyStateText.setText(R.string.read_contacts_permission);
            contactsRecyclerView.setHasFixedSize(true);
            contactsRecyclerView.setLayoutManager(mLayoutManager);
            contactsRecyclerView.setAdapter(meiMembersAdapter);
            mEmptyState.setVisibility(View.VISIBLE);
        }

        // The callback runs again whenever the THEME preference changes; the pre-Lollipop drawable
        // is sized from the fab's current width and height, which are 0 if it runs before layout.
        LiveViewManager.registerView(CAPreference.THEME, this, prefKey -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fab.setBackground(ThemeManager.getPressedColorRippleDrawable());
            } else {
                fab.setBackground(ThemeManager.getPressedColorShapeDrawable(fab.getWidth(), fab.getHeight()));
            }
        });

        // On a BACKGROUND change, the root color and icon tint are taken from ThemeManager,
        // replacing the fixed tint set above.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, prefKey -> {
            mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());
            mEmptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary());
        });

        /*
         * Shows the fragment for setting up the group's name and picture,
         * passing on the chosen members.
         */
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: chips for "+1 555-0100" and "555 0101" give addresses
                // "+15550100,5550101", since getRecipientAddresses strips separators; the names
                // are joined in the same chip order.
                String addresses = TextUtils.join(",", createGroupMembersFragment.getRecipientAddresses());
                String names = TextUtils.join(",", createGroupMembersFragment.getRecipientNames());

                FragmentManager activityFragmentManager;
                FragmentTransaction fragmentTransaction;

                // Uses the fragment manager of the static mContext activity.
                activityFragmentManager = mContext.getSupportFragmentManager();
                mCreateGroupSetupFragment = (CreateGroupSetupFragment) activityFragmentManager.findFragmentByTag(CreateGroupSetupFragment.TAG);
                if(mCreateGroupSetupFragment == null) {

                    // -1 marks that no group id exists yet, the same value CreateGroupActivity
                    // reads when channelId is missing; the size passed is
                    // meiMembersAdapter.getCount(), not the number of chips.
                    mCreateGroupSetupFragment = CreateGroupSetupFragment.newInstance(names,
                                                                                     addresses,
                                                                                     meiMembersAdapter.getCount(),
                                                                                     -1);
                    // Confirm changes
                    fragmentTransaction	= activityFragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, mCreateGroupSetupFragment, CreateGroupSetupFragment.TAG);
                    fragmentTransaction.commit();

                } else {

                    // An existing setup fragment is only shown, so it keeps the names and
                    // addresses it was built with and the ones just joined are not passed to it.
                    fragmentTransaction	= activityFragmentManager.beginTransaction();
                    fragmentTransaction.show(mCreateGroupSetupFragment);
                    fragmentTransaction.commit();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            // Removes each attached row's holder from Contact's listeners so it stops getting
            // updates once the fragment is gone; only rows currently attached as children are
            // visited.
            for (int i = 0; i < contactsRecyclerView.getChildCount(); i++) {

                View v = contactsRecyclerView.getChildAt(i);
                RecyclerView.ViewHolder holder = contactsRecyclerView.getChildViewHolder(v);
                if (holder instanceof MeiMembersViewHolder) {
                    Contact.removeListener((MeiMembersViewHolder) holder);
                }

            }
        } catch (Exception ex) {
            // ignore this case - adapter may not be set up
        }

    }

    private void initLoaderManager() {
        // restartLoader with id 2 discards any earlier loader with that id and builds a new one
        // through onCreateLoader, so each new view triggers a fresh query.
        LoaderManager.getInstance(this).restartLoader(2, null, this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

        // Columns of the Mei user rows to load.
        final String[] PROJECTION = new String[] {
                "_id",
                "userID",
                "name"
        };

        // Only id 2, the one used by initLoaderManager, gets a loader, querying _id, userID and
        // name with the selection "userID != -1" sorted by name; any other id gets null.
        if (id == 2)
            return new CursorLoader(mContext, MeiUserContentProvider.CONTENT_URI, PROJECTION, getCursorSelection(), null, "name ASC");

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (loader.getId() == 2) {
            if (meiMembersAdapter != null) {

                meiMembersAdapter.changeCursor(data);

                // Example: mPosition 12 with 5 rows scrolls to row 4; the min keeps the target
                // inside the new data.
                if (mPosition != 0) {
                    contactsRecyclerView.scrollToPosition(Math.min(mPosition, data.getCount() - 1));
                    mPosition = 0;
                }
            }
            // With no rows, the adapter is attached again and the no-users hint replaces any
            // permission text.
            if (data == null || data.getCount() <= 0) {
                mEmptyStateIcon.setColorFilter(getResources().getColor(R.color.theme_light_text_primary));
                mEmptyStateText.setText(R.string.hint_no_users);
                contactsRecyclerView.setHasFixedSize(true);
                contactsRecyclerView.setLayoutManager(mLayoutManager);
                contactsRecyclerView.setAdapter(meiMembersAdapter);
            }
            // A non-empty result hides the empty state.
            mEmptyState.setVisibility(data == null || data.getCount() <= 0 ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Drops the adapter's cursor when the loader is reset, because the loader is about to
        // close that data.
        if (meiMembersAdapter != null && loader.getId() == 2) {
            meiMembersAdapter.changeCursor(null);
        }
    }

    @Override
    public void onItemClick(Contact item, View view) {

        // In multi-select mode a tap toggles the row's selection, keyed by recipient id; otherwise
        // the contact is added as a chip with its photo.
        if(meiMembersAdapter.isInMultiSelectMode()) {

            meiMembersAdapter.toggleSelection(item.getRecipientId(), item);
        } else {
            Uri contactImageUri = ContactHelper.getPhotoUri(mContext, item.getUri());
            mMembers.submitItem(item.getName(), item.getNumber(), contactImageUri);
        }
    }

    /**
     * Long presses are ignored.
     */
    @Override
    public void onItemLongClick(Contact item, View view) {

    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The picked suggestion's destination is compared with every loaded row by
        // PhoneNumberUtils.compare, which matches numbers that differ only in formatting; the scan
        // stops at the first match.
        String destination = mMembers.getAdapter().getItem(position).getDestination();
        boolean isMeiUser = false;
        for (int i = 0; i < meiMembersAdapter.getItemCount(); i++) {
            if (PhoneNumberUtils.compare(destination, meiMembersAdapter.getItem(i).getNumber())) {
                isMeiUser = true;
                break;
            }
        }
        if (isMeiUser) {
            // Only a match lets the chip field handle the click itself and add the chip.
            mMembers.onItemClick(adapterView, view, position, id);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.invite_contact_mei));
            builder.setMessage(mContext.getString(R.string.invite_contact_mei_info));
            // Null listeners here; the real handlers are set in the show listener, because
            // getButton returns the buttons only once the dialog is shown, and a listener set
            // directly on a button stops the dialog from dismissing itself.
            builder.setPositiveButton(R.string.invite, null);
            builder.setNegativeButton(R.string.action_back, null);
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setOnShowListener(dialogInterface -> {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextColor(ContextCompat.getColor(mContext, R.color.white_pure));
                button.setOnClickListener(view1 -> {
                    // Opens the message composer prefilled with the referral text and addressed to
                    // the picked number, then closes the dialog.
                    Intent shareMessageIntent = new Intent(mContext, CreateMessageActivity.class);
                    shareMessageIntent.putExtra("sms_body", getString(R.string.refer_friend_prefilled));
                    shareMessageIntent.putExtra("sms_recipient", destination);
                    startActivity(shareMessageIntent);
                    dialogInterface.dismiss();
                });
                button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setTextColor(ContextCompat.getColor(mContext, R.color.grey_light_mega_ultra));
                button.setOnClickListener(view1 -> dialogInterface.dismiss());
            });
            // The dialog is not shown while the activity is finishing, so no window is attached to
            // a closing activity.
            if (!mContext.isFinishing() && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * @see RecipientProvider#getRecipientAddresses()
     */
    @Override
    public String[] getRecipientAddresses() {
        // One address per chip, in chip order; an empty field yields an empty array.
        DrawableRecipientChip[] drawableRecipientChips = mMembers.getRecipients();
        String[] contacts = new String[drawableRecipientChips.length];
        for (int i = 0; i < drawableRecipientChips.length; i ++) {
            // remove separators from contact string, as they are masked when displayed
            String address = PhoneNumberUtils.stripSeparators(drawableRecipientChips[i].getEntry().getDestination());
            contacts[i] = address;
        }
        return contacts;
    }

    /**
     * Returns names of recipients.
     */
    public String[] getRecipientNames() {
        // Uses the same chip order as getRecipientAddresses, so index i in both arrays describes
        // the same chip.
        DrawableRecipientChip[] drawableRecipientChips = mMembers.getRecipients();
        String[] names = new String[drawableRecipientChips.length];
        for (int i = 0; i < drawableRecipientChips.length; i ++) {
            String name = drawableRecipientChips[i].getEntry().getDisplayName();
            names[i] = name;
        }
        return names;
    }

    /**
     * Builds the loader's selection, always the string "userID != -1", keeping only rows that
     * carry a user id.
     */
    public static String getCursorSelection() {

        final StringBuilder where = new StringBuilder();
        where.append("userID");
        where.append(" != -1");

        return where.toString();
    }


    /**
     * Stores fragmentType under fragment_type and messageText under recipients, which is empty for
     * group creation, and sets the shared static context; the cast throws ClassCastException if
     * context is not a CACompatActivity.
     */
    public static CreateGroupMembersFragment newInstance(Context context, final int fragmentType, final String messageText) {

        final Bundle arguments   = new Bundle();
        final CreateGroupMembersFragment fragment = new CreateGroupMembersFragment();
        arguments.putInt("fragment_type", fragmentType);
        arguments.putString("recipients", messageText);
        fragment.setArguments(arguments);
        mContext = (CACompatActivity) context;
        return fragment;
    }


}
