package com.zenrilor.messaging.ui.view;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bvapp.arcmenulibrary.ArcMenu;
import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.views.ContactDetailsActivity;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.ISimpleShowCaseListener;
import com.zenrilor.messaging.interfaces.PersonalityResponseListener;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.personality.MySQLiteHelper;
import com.zenrilor.personality.PersonalityModel;
import com.zenrilor.personality.WebService;

import java.util.concurrent.TimeUnit;

import uk.co.deanwild.materialshowcaseview.CircularRevealAnimationFactory;
import uk.co.deanwild.materialshowcaseview.shape.CircleShape;

/**
 * The round picture of a contact: the photo when one is set, otherwise the initial of the name on
 * a circle in the theme colour. Tapping it opens the assigned contact (QuickContact), or offers to
 * create one for an unknown number. On the main screen, an avatar with a number opens the contact
 * arc menu instead, whose items call back into this view (runPersonality, callContact, ...).
 */
public class AvatarView extends AppCompatImageView {

    private static final String TAG = AvatarView.class.getSimpleName();
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * The name to give the avatar of the user's own messages.
     */
    public static final String ME = "Me";

    /**
     * Icons of the arc menu for a saved contact: personality, tell me something, overview (the
     * app's contact details), the address book card and call. ITEM_LABELS_AVATAR holds the labels
     * in the same order, and MainActivity's click switch relies on that order.
     */
    public static final int[] ITEM_DRAWABLES_AVATAR = {R.mipmap.ic_personality, R.drawable.ic_synticon2,
            R.drawable.ic_contact_overview_01, R.drawable.ic_contacts, R.drawable.ic_call};

    /**
     * Resolved once, when the class loads, from the application context.
     */
    public static final String[] ITEM_LABELS_AVATAR = {MessagingApp.getApplication().getString(R.string.personality),
            MessagingApp.getApplication().getString(R.string.tell_me_something),
            MessagingApp.getApplication().getString(R.string.overview),
            MessagingApp.getApplication().getString(R.string.view_contact_details),
            MessagingApp.getApplication().getString(R.string.call)};

    /**
     * Icons of the arc menu for a number that is not in the address book: its card (or the offer
     * to create one), call and add to contacts. ITEM_LABELS_AVATAR_NON_SAVED holds the labels in
     * the same order.
     */
    public static final int[] ITEM_DRAWABLES_AVATAR_NON_SAVED = {R.drawable.ic_contacts, R.drawable.ic_call,
            R.drawable.ic_add};

    public static final String[] ITEM_LABELS_AVATAR_NON_SAVED = {MessagingApp.getApplication().getString(R.string.view_contact_details),
            MessagingApp.getApplication().getString(R.string.call),
            MessagingApp.getApplication().getString(R.string.add_number_to_contacts)};

    /**
     * Assignments may come from a background thread, so they are volatile.
     */
    private volatile Uri mContactUri;
    private volatile String mContactPhone;
    /**
     * True when the number came with assignContactFromPhonePersonality: the contact is saved and
     * gets the full arc menu.
     */
    private volatile boolean mSavedContact;

    private String mContactName;
    private String mLabel = "#";

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mCirclePath = new Path();
    /**
     * Text size of the initial in px; 0 sizes it from the view.
     */
    private float mTextSize;
    /**
     * The circle this view drew itself, or null when the layout gave a background of its own.
     */
    private GradientDrawable mCircle;
    private boolean mFixedCircleColor;
    /**
     * A click listener set by a caller replaces the contact action.
     */
    private OnClickListener mOnClickListener;

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Index 0 is the initial's text size and index 1 a fixed circle colour.
        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.AvatarView);
        mTextSize = styled.getDimension(0, 0f);
        mFixedCircleColor = styled.hasValue(1);
        int circleColor = styled.getColor(1, Color.GRAY);
        styled.recycle();

        // A photo fills the circle unless the layout asks for another scale type.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "scaleType") == null) {
            setScaleType(ScaleType.CENTER_CROP);
        }

        // Callers tint the circle through getBackground(), so there always is one.
        if (getBackground() == null) {
            mCircle = new GradientDrawable();
            mCircle.setShape(GradientDrawable.OVAL);
            mCircle.setColor(circleColor);
            setBackground(mCircle);
        }

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.WHITE);

        super.setOnClickListener(v -> onAvatarClicked());
        updateClickable();

        // Preferences and theme are not available in the layout editor.
        if (isInEditMode()) {
            return;
        }
        LiveViewManager.registerView(CAPreference.THEME, this, key -> {
            if (mCircle != null && !mFixedCircleColor) {
                mCircle.setColor(ThemeManager.getColor());
            }
            mTextPaint.setColor(ThemeManager.getTextOnColorPrimary());
            redraw();
        });
        LiveViewManager.registerView(CAPreference.FONT_FAMILY, this, key -> {
            mTextPaint.setTypeface(FontManager.getFont(context, FontManager.TEXT_TYPE_HEADER));
            redraw();
        });
    }

    /**
     * Sets the name whose initial shows while there is no photo. A null or empty name shows "#".
     */
    public void setContactName(String name) {
        mContactName = name;
        mLabel = labelOf(name);
        redraw();
    }

    /**
     * Sets the size of the initial in sp, like TextView.setTextSize.
     */
    public void setTextSize(float size) {
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        redraw();
    }

    /**
     * Links the avatar to a contact (a contact, lookup or profile uri). null unlinks it, and the
     * avatar stops reacting to taps unless a click listener was set.
     */
    public void assignContactUri(Uri contactUri) {
        synchronized (this) {
            mContactUri = contactUri;
            mContactPhone = null;
        }
        mSavedContact = false;
        updateClickable();
    }

    /**
     * Links the avatar to a phone number that is not (known to be) in the address book. With
     * lazyLookup the number is looked up only when the avatar is tapped; otherwise the lookup
     * starts now, in the background.
     */
    public void assignContactFromPhone(String phoneNumber, boolean lazyLookup) {
        synchronized (this) {
            mContactUri = null;
            mContactPhone = phoneNumber;
        }
        mSavedContact = false;
        updateClickable();
        if (!lazyLookup && phoneNumber != null) {
            MessagingApp.getApplication().mExecutor.execute(() -> {
                final Uri found = lookUpContact(phoneNumber);
                // A later assignment wins over this lookup.
                synchronized (AvatarView.this) {
                    if (found != null && phoneNumber.equals(mContactPhone)) {
                        mContactUri = found;
                    }
                }
            });
        }
    }

    /**
     * Adds the number of a saved contact whose uri was assigned with assignContactUri, for the
     * actions that need it (personality, Mei alerts, calls).
     */
    public void assignContactFromPhonePersonality(String phoneNumber) {
        synchronized (this) {
            mContactPhone = phoneNumber;
        }
        mSavedContact = phoneNumber != null;
        updateClickable();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
        updateClickable();
    }

    /**
     * Runs the personality of the assigned saved contact: a stored one is shown at once, otherwise
     * it is fetched. The main screen shows the result.
     */
    public void runPersonality() {
        final MainActivity activity = getMainActivity();
        if (activity == null || mContactPhone == null || !activity.isAbleToGetAI(true)) {
            return;
        }
        final String number = getNationalNumber(activity);
        if (number == null) {
            return;
        }
        final String name = Contact.get(mContactPhone, true, false).getName();

        PersonalityModel stored = new MySQLiteHelper(activity).getPersonality(number);
        if (stored != null) {
            activity.onFeedBackSuccess(stored.getNumber(), stored.getName(), stored.getPersonalityData(), true, stored.getId(), true);
            return;
        }
        // Only one personality request may run at a time.
        if (WebService.isPersonalityCallRunning) {
            Snackbar.make(activity.mRoot, R.string.personality_call_already_running, (int) TimeUnit.SECONDS.toMillis(5)).show();
            return;
        }
        WebService.getFriendProfile(activity, name, number, true, new PersonalityResponseListener() {
            @Override
            public void onSuccess(String jsonAsAString) {
                // A contact's profile arrives through the two-argument form, with its user id.
            }

            @Override
            public void onSuccess(String jsonAsAString, int userId) {
                if (activity.isDestroyed() || activity.isFinishing()) return;
                activity.onFeedBackSuccess(number, name, jsonAsAString, true, userId, false);
            }

            @Override
            public void onFailure(String error) {
                if (activity.isDestroyed() || activity.isFinishing()) return;
                activity.onFeedBackFailed(error, false);
            }
        });
    }

    /**
     * Asks for Mei alerts about the assigned saved contact.
     */
    public void requestMeiAlerts() {
        MainActivity activity = getMainActivity();
        if (activity == null || mContactPhone == null || !activity.isAbleToGetAI(true)) {
            return;
        }
        String number = getNationalNumber(activity);
        if (number != null) {
            activity.requestMeiAlertOnContact(number);
        }
    }

    /**
     * Opens the app's details screen (overview, tags, graphs) of the assigned number.
     */
    public void showUserDetails() {
        Activity activity = getActivity();
        String phone = mContactPhone;
        if (activity == null || phone == null) {
            return;
        }
        Contact contact = Contact.get(phone, true, false);
        Intent intent = new Intent(activity, ContactDetailsActivity.class);
        intent.putExtra("EXTRA_CONTACT_URI", contact.getUri());
        intent.putExtra("EXTRA_CONTACT_NAME", contact.getName());
        intent.putExtra("EXTRA_CONTACT_NUMBER", phone);
        intent.putExtra("EXTRA_NATIONAL_NUMBER", false);
        activity.startActivityForResult(intent, Constants.CONTACT_DETAILS_REQUEST_CODE);
    }

    /**
     * Opens the address book card of the assigned contact. A number is looked up first; when no
     * contact has it, the address book offers to create one.
     */
    public void showContactDetails() {
        final Uri uri = mContactUri;
        final String phone = mContactPhone;
        if (uri != null) {
            showQuickContact(uri);
        } else if (phone != null) {
            MessagingApp.getApplication().mExecutor.execute(() -> {
                final Uri found = lookUpContact(phone);
                post(() -> {
                    if (found != null) {
                        showQuickContact(found);
                    } else {
                        startSafely(new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                                Uri.fromParts("tel", phone, null)));
                    }
                });
            });
        }
    }

    /**
     * Calls the assigned number; without the call permission the dialer opens with it instead.
     */
    public void callContact() {
        String phone = mContactPhone;
        if (phone == null) {
            return;
        }
        boolean canCall = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        startSafely(new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
    }

    /**
     * Opens the address book's insert-or-edit screen with the assigned number filled in.
     */
    public void addToContacts() {
        String phone = mContactPhone;
        if (phone != null) {
            startSafely(MainActivity.createAddContactIntent(phone));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCirclePath.reset();
        mCirclePath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() != null) {
            // The photo is cut to the circle.
            int save = canvas.save();
            canvas.clipPath(mCirclePath);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // Without a set size the initial takes half the circle, a two or three digit count less.
        float size = mTextSize > 0 ? mTextSize : Math.min(width, height) * (mLabel.length() > 1 ? 0.4f : 0.5f);
        mTextPaint.setTextSize(size);
        float baseline = height / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mLabel, width / 2f, baseline, mTextPaint);
    }

    /**
     * What the circle shows for a name: a count of up to three digits (a group's members) as it
     * is, otherwise the first letter or digit in upper case, and "#" when there is none.
     * Examples: "anna" gives "A", "12" gives "12", "+1 555" gives "1", "##" gives "#".
     */
    private static String labelOf(String name) {
        if (name == null) {
            return "#";
        }
        String trimmed = name.trim();
        if (!trimmed.isEmpty() && trimmed.length() <= 3 && trimmed.matches("\\d+")) {
            return trimmed;
        }
        for (int i = 0; i < trimmed.length(); ) {
            int codePoint = trimmed.codePointAt(i);
            if (Character.isLetterOrDigit(codePoint)) {
                return new String(Character.toChars(Character.toUpperCase(codePoint)));
            }
            i += Character.charCount(codePoint);
        }
        return "#";
    }

    private void onAvatarClicked() {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(this);
            return;
        }
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null && mContactPhone != null) {
            showArcMenu(mainActivity, mSavedContact);
        } else {
            showContactDetails();
        }
    }

    /**
     * On the main screen: a copy of this avatar glides to the screen centre, the showcase circles
     * it and the contact arc menu opens around it. The menu items act on this view, so it becomes
     * the activity's avatarView.
     */
    private void showArcMenu(final MainActivity activity, boolean saved) {
        if (activity.arcMenuViewStub != null && activity.arcMenuViewStub.getParent() != null) {
            activity.initArcMenuViewStub();
        }
        final MainActivity.ArcMenuView menus = activity.arcMenuView;
        if (menus == null) {
            return;
        }
        activity.avatarView = this;
        final ArcMenu arcMenu = saved ? menus.arcMenuAvatar : menus.arcMenuAvatarNonSaved;
        final AvatarView copy = menus.animatedAvatar;
        final SimpleShowCaseView showCase = menus.simpleShowCaseView;

        Drawable photo = getDrawable();
        Drawable.ConstantState photoState = photo == null ? null : photo.getConstantState();
        copy.setImageDrawable(photoState == null ? null : photoState.newDrawable(getResources()));
        copy.setContactName(mContactName);

        // The copy starts where this avatar is; its y is measured below the status bar.
        final int[] location = new int[2];
        getLocationInWindow(location);
        final int x = location[0];
        final int y = location[1] - Math.abs(Utils.getStatusBarHeight(activity));
        copy.setVisibility(View.VISIBLE);
        copy.setX(x);
        copy.setY(y);

        ViewUtil.moveViewToScreenCenter(copy, showCase, activity, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                copy.clearAnimation();
                ViewUtil.setViewToScreenCenter(copy, showCase, activity);
                copy.post(() -> {
                    showCase.initialize();
                    showCase.setShapePadding(1);
                    showCase.setTarget(new ViewTarget(copy, activity, showCase));
                    showCase.setShape(new CircleShape(new ViewTarget(copy, activity, showCase)));
                    showCase.setMaskColour(ThemeManager.adjustAlpha(ThemeManager.getColor(), 0.8f));
                    showCase.setDismissOnTouch(true);
                    showCase.setDismissOnTargetTouch(true);
                    // performClick toggles the menu: open while the showcase shows, closed after.
                    showCase.addShowcaseListener(new ISimpleShowCaseListener() {
                        @Override
                        public void onShowcaseDisplayed(SimpleShowCaseView showCaseView) {
                            if (arcMenu.isClose()) {
                                arcMenu.performClick();
                            }
                        }

                        @Override
                        public void onShowcaseDismissed(SimpleShowCaseView showCaseView) {
                            if (arcMenu.isOpen()) {
                                arcMenu.performClick();
                                copy.setVisibility(View.GONE);
                            }
                        }
                    });
                    showCase.setAnimationFactory(new CircularRevealAnimationFactory());
                    showCase.show();
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The national form of the assigned number, which the personality and Mei alert requests use.
     * A number that cannot be parsed shows a message and gives null.
     */
    private String getNationalNumber(MainActivity activity) {
        String number = CrushhUtils.formatNumberToNational(mContactPhone);
        if (number == null || number.isEmpty()) {
            Snackbar.make(activity.mRoot, R.string.invalid_user_number_profile, (int) TimeUnit.SECONDS.toMillis(5)).show();
            return null;
        }
        return number;
    }

    /**
     * Looks the number up in the address book; blocking, so it runs off the main thread. Gives
     * the contact's lookup uri, or null when no contact has the number.
     */
    private Uri lookUpContact(String phone) {
        Uri filter = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY};
        try (Cursor cursor = getContext().getContentResolver().query(filter, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
            }
        } catch (SecurityException e) {
            // Without the contacts permission the number counts as unknown.
            Log.w(TAG, "Contact lookup not allowed", e);
        }
        return null;
    }

    private void showQuickContact(Uri uri) {
        try {
            ContactsContract.QuickContact.showQuickContact(getContext(), this, uri,
                    ContactsContract.QuickContact.MODE_LARGE, null);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app shows contacts", e);
        }
    }

    private void startSafely(Intent intent) {
        if (getActivity() == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app handles " + intent.getAction(), e);
        }
    }

    /**
     * The avatar reacts to taps only while it is linked to a contact or has a click listener, so
     * an unlinked avatar leaves taps to its row. Assignments may come off the main thread.
     */
    private void updateClickable() {
        final boolean clickable = mOnClickListener != null || mContactUri != null || mContactPhone != null;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setClickable(clickable);
        } else {
            post(() -> setClickable(mOnClickListener != null || mContactUri != null || mContactPhone != null));
        }
    }

    private void redraw() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private MainActivity getMainActivity() {
        Activity activity = getActivity();
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }
}
