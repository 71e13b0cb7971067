/*
 * Lets the user pick message recipients. onCreate reads rows from MeiUserContentProvider into a
 * set of formatted numbers that backs MeiMembersAdapter. Typing in the recipients field restarts a
 * phone-contacts CursorLoader filtered by the last comma-separated token, and the loader's cursor
 * is handed to that same adapter. Tapping a list row or an autocomplete suggestion adds a chip,
 * and the thread-name field is shown only while more than one chip exists. The floating button
 * turns the chips into normalized addresses and opens MessageListActivity.
 */
package com.zenrilor.messaging.ui.contacts_list;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.DialogHelper;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactHelper;
import com.zenrilor.messaging.database.MeiUserContentProvider;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.RecipientProvider;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;
import com.zenrilor.messaging.ui.meimembers.MeiMembersAdapter;
import com.zenrilor.messaging.ui.meimembers.MeiMembersViewHolder;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.view.AutoCompleteContactView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiEditText;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own loader callback for loader id 2, as the click listener for both the adapter rows
 * and the autocomplete suggestions, and as the RecipientProvider through getRecipientAddresses.
 */
public class ContactListFragment extends CAFragment
		implements LoaderManager.LoaderCallbacks<Cursor>,
		RecyclerCursorAdapter.ItemClickListener<Contact>,
		AdapterView.OnItemClickListener, RecipientProvider {
	public static String TAG = ContactListFragment.class.getSimpleName();
	public static int CREATE_MESSAGE = 1;
	@BindView(R.id.contactsRecyclerView)
	RecyclerView contactsRecyclerView;
	/**
	 * Built in onCreate, before any view exists, so the loader callbacks and click handlers can
	 * assume it is present once the view is created.
	 */
	MeiMembersAdapter meiMembersAdapter;
	@BindView(R.id.empty_state)
	View mEmptyState;
	@BindView(R.id.empty_state_icon)
	ImageView mEmptyStateIcon;
	@BindView(R.id.empty_state_text)
	CATextView mEmptyStateText;
	@BindView(R.id.compose_members)
	AutoCompleteContactView mMembers;
	@BindView(R.id.thread_name)
	MAEmojiEditText threadName;
	@BindView(R.id.root)
	RelativeLayout mRoot;
	@BindView(R.id.fab)
	ImageButton fab;
	@BindView(R.id.scrollMembersView)
	ScrollView scrollView;
	Unbinder unbinder;
	Permissions permissions;
	private LinearLayoutManager mLayoutManager;
	/**
	 * Adapter position to scroll to after the next load finishes; zero means no scroll, and
	 * onLoadFinished resets it to zero once applied.
	 */
	private int mPosition;
	/**
	 * An empty string selects the unfiltered phone list; any other value is URI-encoded into the
	 * contacts filter URI in onCreateLoader.
	 */
	private String cursorFilter = "";

	/**
	 * Restarts the loader on every call, so each keystroke in the recipients field triggers a
	 * fresh contacts query.
	 */
	public void setQueryFilter(String cursorFilter) {
		this.cursorFilter = cursorFilter;
		initLoaderManager();
	}

	/**
	 * The type is stored under "fragment_type", and the optional recipients array is read back by
	 * addIntentRecipients after the first layout.
	 */
	public static ContactListFragment newInstance(Context context,
	                                              int type,
	                                              @Nullable String[] data) {
		Bundle extras = new Bundle();
		extras.putInt("fragment_type", type);
		if (data != null) {
			extras.putStringArray("recipients", data);
		}

		ContactListFragment fragment = new ContactListFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	/**
	 * Excludes rows whose userID is -1. The row loop below applies the same check again on column
	 * 1.
	 */
	public static String getCursorSelection() {
		return "userID != -1";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] mProjection = {
				"_id",
				"userID",
				"name"
		};
		// The query runs synchronously on the calling thread. Try-with-resources closes the cursor
		// even if formatting a number throws.
		try (Cursor cursor = mContext.getContentResolver().query(
				MeiUserContentProvider.CONTENT_URI,
				mProjection,
				getCursorSelection(),
				null,
				"name ASC")) {
			HashSet<String> phoneNumbers = new HashSet<>();
			if (cursor != null && cursor.moveToFirst()) {
				// Retrieve the result from the sql cursor.
				do {
					// Column indexes follow mProjection: 1 is userID and 2 is name. The name value
					// is the one formatted as a phone number, and the HashSet drops entries that
					// become duplicates after formatting.
					if (cursor.getLong(1) != -1 && cursor.getString(2) != null) {
						String phoneNumber = Utils.getFormattedPhoneNumber(cursor.getString(2), mContext); // Retrieve phone number from the cursor.
						phoneNumbers.add(phoneNumber);
					}
				}
				while (cursor.moveToNext());
			}
			// When the cursor is null or empty, the adapter still gets created, with an empty set.
			meiMembersAdapter = new MeiMembersAdapter(mContext, phoneNumbers);
		}

		meiMembersAdapter.setItemClickListener(this);

		mLayoutManager = new LinearLayoutManager(mContext);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.fragment_contact_list, container, false);
		unbinder = ButterKnife.bind(this, inflatedView);

		mMembers.setOnItemClickListener(this);

		mMembers.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s,
			                              int start,
			                              int count,
			                              int after) {
			}

			@Override
			public void onTextChanged(CharSequence s,
			                          int start,
			                          int before,
			                          int count) {
				// Only the text after the last comma is used as the query. For example, "Ann, 555
				// 12" splits into "Ann" and " 555 12", and after one leading space is dropped the
				// filter becomes "555 12".
				String[] split_list = mMembers.getText().toString().split(",");
				String query = split_list.length > 0 ? split_list[split_list.length - 1] : "";
				if (query.isEmpty()) {
					// No filter: list all phone entries
					setQueryFilter("");
				} else {
					if (query.startsWith(" ")) {
						query = query.substring(1);
						setQueryFilter(query);
					} else {
						setQueryFilter(query);
					}
				}

				// Once the query holds a space, its first word is checked. If it passes
				// isGlobalPhoneNumber it becomes a chip, so typing "5551234 " adds 5551234 as a
				// recipient.
				if (!query.isEmpty() && query.contains(" ")) {
					String[] splitNames = query.split(" ");
					if (splitNames.length > 0) {
						String firstTextToken = query.split(" ")[0];
						if (PhoneNumberUtils.isGlobalPhoneNumber(firstTextToken)) {
							mMembers.clearComposingText();
							addRecipient(firstTextToken);
						}
					}
				}

				// The same two-chip rule for showing the thread name is repeated after every path
				// that can add or remove chips.
				if (mMembers.getRecipients().length > 1)
					threadName.setVisibility(View.VISIBLE);
				else
					threadName.setVisibility(View.GONE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		permissions = new Permissions(getActivity());

		// Both branches attach the adapter. Only with contacts permission is the loader started
		// and the sync-consent dialog considered; without it, the empty state shows the permission
		// text.
		if (permissions.hasPermissionsToReadContacts()) {

			mEmptyStateIcon
					.setColorFilter(getResources().getColor(R.color.theme_light_text_primary));

			contactsRecyclerView.setHasFixedSize(true);
			contactsRecyclerView.setLayoutManager(mLayoutManager);
			contactsRecyclerView.setAdapter(meiMembersAdapter);

			initLoaderManager();

			// The consent dialog appears only when the consent flag and the logged-in flag are set
			// and the user has not opted out.
			if (CAPreferences.getBoolean(CAPreference.SHOW_CONTACTS_SYNC_CONSENT)
					&& CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
					&& !CAPreferences.getBoolean(CAPreference.DONT_SHOW_AGAIN_CONTACTS_SYNC_CONSENT)) {
				DialogHelper.showContactSyncConsent(mContext);
			}

		} else {
			mEmptyStateIcon
					.setColorFilter(getResources()
							.getColor(R.color.theme_light_text_primary));
			mEmptyStateText.setText(R.string.read_contacts_permission);

			contactsRecyclerView.setHasFixedSize(true);
			contactsRecyclerView.setLayoutManager(mLayoutManager);
			contactsRecyclerView.setAdapter(meiMembersAdapter);

			mEmptyState.setVisibility(View.VISIBLE);
		}

		// These callbacks rerun whenever the theme or background preference changes. The
		// pre-Lollipop branch builds a shape drawable sized to the button's current width and
		// height.
		LiveViewManager.registerView(CAPreference.THEME, this, key -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				fab.setBackground(ThemeManager.getPressedColorRippleDrawable());
			} else {
				fab.setBackground(ThemeManager.getPressedColorShapeDrawable(fab.getWidth(), fab.getHeight()));
			}
		});

		LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
			mRoot.setBackgroundColor(ThemeManager
					.getBackgroundColor());

			mEmptyStateIcon
					.setColorFilter(ThemeManager.getTextOnBackgroundPrimary());
		});

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without SMS read permission the button only shows the grant snackbar and never
				// reads the chips.
				if (!permissions.hasPermissionsToReadSMS()) {
					askGrantSMSPermissions();
				} else {
					// A full Enter press and release is dispatched first, so whatever the field
					// does on Enter has happened before the chips are read below.
					mMembers.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
					mMembers.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));

					boolean validRecipients;
					// Zero chips shows a toast and returns. Otherwise the recipients are valid if
					// at least one normalized address is non-null and non-empty.
					if (mMembers.getRecipients().length > 0) {
						validRecipients = false;
						for (String recipient : getRecipientAddresses()) {
							if (recipient != null && !recipient.isEmpty()) {
								validRecipients = true;
								break;
							}
						}

					} else {
						Toast.makeText(mContext, getString(R.string.select_one_contact), Toast.LENGTH_SHORT).show();
						return;
					}

					if (validRecipients) {
						Intent intent = new Intent(mContext, MessageListActivity.class);
						intent.putExtra("addresses", getRecipientAddresses());

						// A thread name is sent only for a group whose name field is visible and
						// non-empty.
						if (getRecipientAddresses().length > 1
								&& threadName.getVisibility() == View.VISIBLE
								&& !threadName.getText().toString().isEmpty()) {
							intent.putExtra("thread_name", threadName.getText().toString());
						}

						startActivity(intent);
						// The host activity is closed with no transition animation, so the message
						// list replaces this screen.
						mContext.finish();
						mContext.overridePendingTransition(0, 0);
					} else {
						Toast.makeText(mContext,
								getString(R.string.recipients_are_invalid),
								Toast.LENGTH_SHORT).show();
					}

				}
			}
		});

		// Shows the keyboard on the recipients field after a 1000 ms delay.
		new Handler().postDelayed(() -> KeyboardUtils.showAndFocus(mContext, mMembers), 1000);

		// The listener removes itself before doing any work, so recipients passed as arguments are
		// added exactly once, on the first layout pass.
		mMembers.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mMembers.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				addIntentRecipients();

				if (mMembers.getRecipients().length > 1)
					threadName.setVisibility(View.VISIBLE);
				else
					threadName.setVisibility(View.GONE);
			}
		});
		return inflatedView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the Contact listeners of the currently visible view holders. Any exception,
		// for example from views that are already unbound, is ignored so that destruction
		// continues.
		try {
			int count = contactsRecyclerView.getChildCount();
			for (int i = 0; i < count; i++) {  // for all visible items
				View child = contactsRecyclerView.getChildAt(i);
				RecyclerView.ViewHolder holder = contactsRecyclerView.getChildViewHolder(child);
				if (holder instanceof MeiMembersViewHolder)
					Contact.removeListener((MeiMembersViewHolder) holder);
			}
		} catch (Exception ignored) {}
	}

	private void initLoaderManager() {
		// restartLoader discards any running load with id 2 and builds a new one through
		// onCreateLoader, using the current cursorFilter.
		LoaderManager.getInstance(this).restartLoader(2, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final String[] mProjection = {
				Phone.CONTACT_ID,
				Phone.DISPLAY_NAME,
				Phone.DATA1
		};

		CursorLoader cursor = null;

		// Only id 2 is handled; any other id returns a null loader.
		if (id == 2) {
			Uri phonesUri = Phone.CONTENT_URI;

			if (!cursorFilter.isEmpty()) {
				phonesUri = Uri.withAppendedPath(
						ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
						Uri.encode(cursorFilter));
			}

			cursor = new CursorLoader(mContext,
					phonesUri,
					mProjection,
					null,
					null,
					Phone.DISPLAY_NAME + " ASC");
		}
		return cursor;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == 2) {

			if (meiMembersAdapter != null) {
				meiMembersAdapter.changeCursor(data);
				// The saved position is clamped to the last row. For example, a position of 30
				// with 10 rows scrolls to index 9.
				if (mPosition != 0) {
					contactsRecyclerView.scrollToPosition(
							Math.min(mPosition, data.getCount() - 1));
					mPosition = 0;
				}
			}

			// A null or empty cursor switches the empty state to the no-contacts hint. The next
			// line hides the empty state whenever rows exist.
			if (data == null || data.getCount() <= 0) {
				mEmptyStateIcon
						.setColorFilter(getResources().getColor(R.color.theme_light_text_primary));
				mEmptyStateText.setText(R.string.hint_no_contacts);

				contactsRecyclerView.setHasFixedSize(true);
				contactsRecyclerView.setLayoutManager(mLayoutManager);
				contactsRecyclerView.setAdapter(meiMembersAdapter);
			}

			mEmptyState.setVisibility((data == null || data.getCount() <= 0) ? View.VISIBLE : View.GONE);

		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets.
		if (meiMembersAdapter != null && loader.getId() == 2) {
			meiMembersAdapter.changeCursor(null);
		}
	}

	@Override
	public void onItemClick(Contact listItem, View view) {
		// In multi-select mode a tap only toggles selection. Otherwise a chip is added unless an
		// existing chip's destination equals the contact's number exactly, so the same number
		// written with different formatting counts as new.
		if (meiMembersAdapter.isInMultiSelectMode()) {
			meiMembersAdapter.toggleSelection(listItem.getRecipientId(), listItem);
		} else {
			mMembers.clearComposingText();
			Uri photoUri = ContactHelper.getPhotoUri(mContext, listItem.getUri());

			// Check if it's already added
			boolean isAdded = false;
			for (DrawableRecipientChip chip : mMembers.getRecipients()) {
				if (chip.getEntry().getDestination().equals(listItem.getNumber()))
					isAdded = true;
			}

			if (!isAdded)
				mMembers.submitItem(listItem.getName(), listItem.getNumber(), photoUri);
		}

		if (mMembers.getRecipients().length > 1)
			threadName.setVisibility(View.VISIBLE);
		else
			threadName.setVisibility(View.GONE);

	}

	@Override
	public void onItemLongClick(Contact listItem,
	                            View view) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent,
	                        View view,
	                        int position,
	                        long id) {
		// Ignores click positions outside the suggestion adapter's range.
		if (position < 0 || position >= mMembers.getAdapter().getCount())
			return;

		final String recipient = mMembers.getAdapter().getItem(position).getDestination();

		// Check if the recipient is one of the listed Mei members
		boolean isFound = false;
		// Uses PhoneNumberUtils.compare, which tolerates formatting differences, to match the
		// suggestion against each adapter item's number. A match adds the chip through the view's
		// own click handler; no match offers an invite instead.
		for (int idx = 0; idx < meiMembersAdapter.getItemCount(); idx++) {
			if (PhoneNumberUtils.compare(recipient, meiMembersAdapter.getItem(idx).getNumber())) {
				isFound = true;
				break;
			}
		}

		if (isFound) {
			mMembers.onItemClick(parent, view, position, id);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.invite_contact_mei));
			builder.setMessage(mContext.getString(R.string.invite_contact_mei_info));
			builder.setPositiveButton(R.string.invite, null);
			builder.setNegativeButton(R.string.action_back, null);

			final AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			// The buttons are wired in the show listener because AlertDialog creates them only
			// when it is shown. The positive button gets its own click listener, so the dialog
			// closes only through the explicit dismiss calls.
			dialog.setOnShowListener(dialogInterface -> {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setTextColor(ContextCompat.getColor(mContext, R.color.white_pure));
				b.setOnClickListener(view1 -> {
					Intent intent = new Intent(mContext, CreateMessageActivity.class);
					intent.putExtra("sms_body", getString(R.string.refer_friend_prefilled));
					intent.putExtra("sms_recipient", recipient);
					startActivity(intent);
					dialogInterface.dismiss();
				});

				Button n = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				n.setTextColor(ContextCompat.getColor(mContext, R.color.grey_light_mega_ultra));
				n.setOnClickListener(view12 -> dialogInterface.dismiss());
			});

			// Showing is skipped if the host activity is finishing.
			if (!mContext.isFinishing() && !dialog.isShowing()) {
				dialog.show();
			}
		}

		if (mMembers.getRecipients().length > 1)
			threadName.setVisibility(View.VISIBLE);
		else
			threadName.setVisibility(View.GONE);
	}

	@Override
	public String[] getRecipientAddresses() {
		// Builds one entry per chip, in chip order. Phone numbers are formatted with the device
		// country code and then have their separators stripped. Email addresses are only trimmed,
		// and anything else has its separators stripped.
		DrawableRecipientChip[] chips = mMembers.getRecipients();
		String[] recipients = new String[chips.length];
		for (int idx = 0; idx < chips.length; idx++) {
			String destination = chips[idx].getEntry().getDestination();
			if (PhoneNumberUtils.isGlobalPhoneNumber(destination)) {
				String formatted = com.zenrilor.messaging.utils.PhoneNumberUtils.formatNumber(destination, MessagingApp.getApplication().getDeviceCountryCode());
				recipients[idx] = PhoneNumberUtils.stripSeparators(formatted);
			} else {
				recipients[idx] = SmsHelper.isEmailAddress(destination) ? destination.trim()
						: PhoneNumberUtils.stripSeparators(destination);
			}
		}
		return recipients;
	}

	public void addIntentRecipients() {
		String[] recipients = getArguments().getStringArray("recipients");
		if (recipients != null) {
			for (String recipient : recipients) {
				addRecipient(recipient);
			}
		}
	}

	public void addRecipient(String recipient) {
		// The contact lookup uses the stripped number, but the chip keeps the original recipient
		// string as its destination and shows the contact's name.
		Contact contact = Contact.get(PhoneNumberUtils.stripSeparators(recipient), false, true);
		Uri photoUri = ContactHelper.getPhotoUri(mContext, contact.getUri());
		mMembers.submitItem(contact.getName(), recipient, photoUri);
	}

	@Override
	public void bindBackground() {
		// Does nothing until the fragment has a view. A background image is loaded as a bitmap
		// with no disk caching and set on the list at alpha 65 of 255, about 25% opacity. When
		// there is no image, or loading fails, the root view gets the solid theme color instead.
		if (getView() != null) {
			final Uri background = ThemeManager.getBackgroundUri();
			if (background != null && background != Uri.EMPTY) {
				RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);
				Glide.with(mContext).asBitmap().load(background).apply(options).into(new CustomTarget<Bitmap>() {
					@Override
					public void onResourceReady(@NonNull Bitmap resource,
					                            @Nullable Transition<? super Bitmap> transition) {
						Drawable drawable = new BitmapDrawable(mContext.getResources(), resource);
						drawable.setAlpha(65);
						if (contactsRecyclerView != null) {
							contactsRecyclerView.setBackground(drawable);
						}
					}

					@Override
					public void onLoadCleared(@Nullable Drawable placeholder) {
					}

					@Override
					public void onLoadFailed(@Nullable Drawable errorDrawable) {
						View root = getView();
						if (root != null) {
							root.setBackground(null);
							root.setBackgroundColor(ThemeManager.getBackgroundColor());
						}
						super.onLoadFailed(errorDrawable);
					}
				});
			} else {
				getView().setBackground(null);
				getView().setBackgroundColor(ThemeManager.getBackgroundColor());
			}
		}
	}

	public void askGrantSMSPermissions() {
		// Sets a custom duration of 5000 ms, from TimeUnit converting 5 seconds.
		Snackbar sms_sb = Snackbar.make(fab, R.string.read_sms_permission, (int) TimeUnit.SECONDS.toMillis(5));
		sms_sb.setAction(mContext.getString(R.string.mGrantPermissions), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The snackbar action calls requestLoginPermission on the shared Permissions
				// instance.
				permissions.requestLoginPermission(mContext);
			}
		});
		sms_sb.show();
	}

}
