/*
 * Runs the inbox screen. It places SlidingTabsFragment in content_frame, forwards incoming intents
 * to conversation or article screens, and drives the toolbar BallView, which opens one of several
 * arc menus over a showcase mask. Startup work is spread across onCreate, onStart and onResume.
 * Much of it runs on the application's mExecutor, on plain threads, or after Handler delays of
 * 1000 to 3000 ms, so the layout and fragment exist before the delayed steps use them. Preference
 * flags read through CAPreferences decide which menus, features and token balance appear: logged
 * in, AI analytics, whole database uploaded, stream and second number. A shared-preferences
 * listener applies those choices again whenever the flags change. Results from the login,
 * default-SMS, permission and personality screens come back through onActivityResult and
 * onRequestPermissionsResult, which repeat the same lazy setup of contacts, drafts, conversations
 * and notifications and then rebuild the fragment.
 */
package com.zenrilor.messaging.ui.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bvapp.arcmenulibrary.ArcMenu;
import com.bvapp.arcmenulibrary.util.Util;
import com.bvapp.arcmenulibrary.widget.FloatingActionButton;
import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.DatabaseSync;
import com.zenrilor.messaging.common.DialogHelper;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.google.DraftCache;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.common.utils.UpdateUtil;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.events.FragmentRefreshEvent;
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent;
import com.zenrilor.messaging.crushh.interfaces.IAPIResponseListener;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.crushh.models.PollModerateResults;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.crushh.views.ContactDetailsActivity;
import com.zenrilor.messaging.crushh.views.LovesMeActivity;
import com.zenrilor.messaging.crushh.views.TagSelectorFragment2;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Conversation;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.handler.MarkSeenHandler;
import com.zenrilor.messaging.interfaces.ISimpleShowCaseListener;
import com.zenrilor.messaging.interfaces.OnDialogButtonClickListener;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.interfaces.PersonalityAnimationStop;
import com.zenrilor.messaging.interfaces.TheoreticalResponseListener;
import com.zenrilor.messaging.jobs.DailyMoodJob;
import com.zenrilor.messaging.jobs.LocationSyncJob;
import com.zenrilor.messaging.jobs.MeiJobCreator;
import com.zenrilor.messaging.jobs.NewMessagesCheckJob;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.model.MeiNotification;
import com.zenrilor.messaging.service.FirebaseTokenUpdateCheckService;
import com.zenrilor.messaging.service.SyncContactsService;
import com.zenrilor.messaging.service.UnreadBadgeService;
import com.zenrilor.messaging.transaction.NotificationManager;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.articles.ActivityAboutMei;
import com.zenrilor.messaging.ui.articles.ArticlesActivity;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;
import com.zenrilor.messaging.ui.credits.CreditRedeemDialog;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.dialog.ConsentDialog;
import com.zenrilor.messaging.ui.login.LoginActivity;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.popup.OptInLocationBasedPopup;
import com.zenrilor.messaging.ui.popup.OptInPollChatsPopup;
import com.zenrilor.messaging.ui.popup.OptInPopup;
import com.zenrilor.messaging.ui.popup.Rater;
import com.zenrilor.messaging.ui.search.SearchActivity;
import com.zenrilor.messaging.ui.settings.SettingsActivity;
import com.zenrilor.messaging.ui.settings.SettingsFragment;
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment;
import com.zenrilor.messaging.ui.stream.StreamListFragment;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.InsufficientCreditsDialog;
import com.zenrilor.messaging.ui.view.SimpleShowCaseView;
import com.zenrilor.messaging.ui.view.ViewTarget;
import com.zenrilor.messaging.ui.welcome.WelcomeActivity;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.InitializerHelper;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.personality.FeedbackActivity;
import com.zenrilor.personality.PersonalityActivity;
import com.zenrilor.personality.WebService;
import com.zenrilor.poll.activities.PollListingActivity;
import com.zenrilor.poll.models.PollDiscussionsItem;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.LinkProperties;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.CircularRevealAnimationFactory;
import uk.co.deanwild.materialshowcaseview.FadeAnimationFactory;
import uk.co.deanwild.materialshowcaseview.shape.CircleShape;

/**
 * OnDialogButtonClickListener receives the buttons of the dialogs built by openAlertDialog.
 * PersonalityAnimationStop lets WebService and UploadUtil call onPersonalityFinished when their
 * requests end. UploadUtil.ProgressListener is what launchProgressUploadActivity registers before
 * it starts an upload.
 */
public class MainActivity extends CACompatActivity implements OnDialogButtonClickListener, PersonalityAnimationStop,
        TagSelectorFragment2.OnFragmentInteractionListener, UploadUtil.ProgressListener {

    /**
     * Used both as the log tag and, in onResume, as the screen name sent to the analytics tracker.
     */
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * onCreate resets this to DateFormatter.now() on entry, so the value logged at its end is the
     * time spent inside onCreate.
     */
    long time = DateFormatter.now();
    /**
     * Stays uninflated until a circle menu is first requested. initArcMenuViewStub inflates it and
     * builds arcMenuView from mRoot, and callers test getParent() first so the inflation happens
     * once.
     */
    @BindView(R.id.simple_showcase_view_stub)
    public ViewStub arcMenuViewStub;
    /**
     * The ball has a click listener and a long-click listener set in onCreate. Its line animations
     * run while a personality or message request is in flight and are stopped by the viewOut fade.
     */
    @BindView(R.id.new_mei_message_gif_view)
    BallView ballView;
    @BindView(R.id.toolbar_title)
    CATextView title;
    @BindView(R.id.profile_image)
    AvatarView profileImageView;
    /**
     * Repainted with the theme background whenever the BACKGROUND preference changes. ArcMenuView
     * binds its children from this view after the stub is inflated.
     */
    @BindView(R.id.root)
    public View mRoot;
    /**
     * reloadViewFragment replaces this with a new instance, so code should read the field each
     * time instead of keeping an older reference.
     */
    public SlidingTabsFragment slidingTabsFragment;
    /**
     * Set when login started from the stream returns. The delayed tab step in setViewFragment or
     * reloadViewFragment reads it, opens the stream tab and resets it.
     */
    public boolean shouldOpenStream;
    /**
     * This flag and the next are set from the extras in onNewIntent. The delayed tab step consumes
     * them and resets them to false.
     */
    private boolean shouldOpenPollDiscussionsFragment;
    private boolean shouldOpenPollListFragment;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Animation viewOut;
    /**
     * These four permission names are used only in the denied branch of
     * onRequestPermissionsResult, to decide between the rationale dialog and the settings dialog.
     */
    private String READ_CONTACTS_PERMISSION = Manifest.permission.READ_CONTACTS;
    private String READ_SMS_PERMISSION = Manifest.permission.READ_SMS;
    private String READ_PHONE_STATE_PERMISSION = Manifest.permission.READ_PHONE_STATE;
    private String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * These texts are resolved from the application's resources when the activity object is
     * created, before onCreate runs. They feed the two permission dialogs.
     */
    private String mRequestPermissions = MessagingApp.getApplication().getString(R.string.explain_sms_permissions);
    private String mRequsetSettings = MessagingApp.getApplication().getString(R.string.you_have_rejected_sms_permissions);
    private String mCantProceed = MessagingApp.getApplication().getString(R.string.cannot_proceed_without_permissions);
    private String mGrantPermissions = MessagingApp.getApplication().getString(R.string.grant_permissions);
    private String mCancel = MessagingApp.getApplication().getString(R.string.cancel);
    private String mGoToSettings = MessagingApp.getApplication().getString(R.string.go_to_settings);

    /**
     * 0 means the open dialog offers to request permissions again. 1 means it leads to the app
     * settings screen. The value is set just before openAlertDialog and read in
     * onPositiveButtonClicked.
     */
    private int mDialogType;
    /**
     * ITEM_DRAWABLES and ITEM_LABELS are parallel arrays. Their index is also the position in the
     * click switch, so order and length must stay in step.
     */
    private static final int[] ITEM_DRAWABLES = {R.mipmap.ic_personality, R.drawable.ic_synticon2, R.drawable.heart,
            R.drawable.ic_contact_overview_01, R.drawable.ic_search};

    /**
     * These labels are resolved once, when the class is loaded, from the application's resources
     * rather than from this activity.
     */
    private static final String[] ITEM_LABELS = {MessagingApp.getApplication().getString(R.string.my_personality),
            MessagingApp.getApplication().getString(R.string.tell_me_something),
            MessagingApp.getApplication().getString(R.string.ask_mei),
            MessagingApp.getApplication().getString(R.string.my_overview),
            MessagingApp.getApplication().getString(R.string.search)};

    /**
     * Entries for the menu shown when AI features are unavailable. ArcMenuView adds two of the
     * three, chosen by HIDE_ALL_AI_FEATURES, and keeps each entry's array index as its click
     * position.
     */
    private static final int[] ITEM_DRAWABLES_AI_OFF = {R.drawable.ic_sync_disabled_white_24dp, R.drawable.ic_brain, R.drawable.ic_brain_off2};

    private static final String[] ITEM_LABELS_AI_OFF = {MessagingApp.getApplication().getString(R.string.show_ai_features),
            MessagingApp.getApplication().getString(R.string.hide_ai_features),
            MessagingApp.getApplication().getString(R.string.turn_on_ai)};
    /**
     * The saved and non-saved contact menus call this view's personality, alert, detail, call and
     * add-contact methods, so it must be set before one of their items is clicked.
     */
    public AvatarView avatarView;
    /**
     * Null until initArcMenuViewStub runs. onResume checks it for null before it tries to close
     * any open menu.
     */
    public ArcMenuView arcMenuView;
    /**
     * Filled with the default display's metrics by the startup task on mExecutor.
     */
    public DisplayMetrics dm = new DisplayMetrics();
    private boolean deployCircularMenu = true;
    /**
     * Static, and assigned on the executor thread in onCreate.
     */
    private static SharedPreferences mPrefs;
    public static boolean isInForeground;
    /**
     * SharedPreferences keeps only a weak reference to registered listeners, so the lambda is
     * stored in this static field to stay registered.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * onResume runs the upload attempt only while this is false.
     */
    public static boolean lastUploadFailed;

    /**
     * Created at the start of onCreate, before any code here uses it for permission checks or
     * requests.
     */
    Permissions permission;

    /**
     * Taken from the application in onCreate and used by onResume to send a screen view each time
     * the activity returns to the foreground.
     */
    private static Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "MainActivity Started");
        time = DateFormatter.now();
        // Loads the time zone data that the threetenabp date and time classes need, before
        // anything in this activity formats dates.
        AndroidThreeTen.init(this);
        permission = new Permissions(this);

        ((MessagingApp) MessagingApp.getApplication()).mExecutor.execute(() -> {
            Log.d(TAG, "Launching everything");
            // This background task may open the welcome screen, the default-SMS request and the
            // contact-sync consent before the inbox is fully set up. It runs alongside the rest of
            // onCreate.
            launchWelcomeActivity();
            launchAskDefaultActivity();
            launchContactConsent();
            // Fills dm from the default display while still on the executor thread.
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The location opt-in is kept only while fine or coarse location is granted. With
            // neither granted, the flag is cleared and the return ends this task, so the daily
            // mood job below is not scheduled on this launch.
            if (CAPreferences.getBoolean(CAPreference.OPT_INTO_LOCATION_POLLING)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
                    CAPreferences.setBoolean(CAPreference.OPT_INTO_LOCATION_POLLING, false);
                    return;
                } else {
                    // If scheduling throws IllegalStateException, the JobManager is created here
                    // with MeiJobCreator and scheduling is tried once more. An exception from the
                    // second attempt is not caught.
                    try {
                        LocationSyncJob.scheduleLocationJob();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        JobManager.create(this).addJobCreator(new MeiJobCreator());
                        LocationSyncJob.scheduleLocationJob();
                    }
                }
            }
            // The daily mood job is scheduled only for a logged-in user who also has the analytics
            // features on.
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {
                    try {
                        DailyMoodJob.scheduleDailyMoodJob();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        JobManager.create(this).addJobCreator(new MeiJobCreator());
                        DailyMoodJob.scheduleDailyMoodJob();
                    }
                }
            }
        });

        // super.onCreate runs after the background task is queued, so that task may already be
        // running while the layout below is set.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        setTitle(R.string.Inbox);
        setTitleCentered();

        // ButterKnife.bind must follow setContentView so that the @BindView fields resolve against
        // activity_fragment.
        ButterKnife.bind(this);
        // The launch intent is handled before setViewFragment so the poll flags are already set
        // when its delayed tab step reads them. slidingTabsFragment is still null here, so
        // onNewIntent does not reload the fragment.
        onNewIntent(getIntent());
        // Places the tab fragment and schedules the 1000 ms tab selection driven by the flags just
        // set.
        setViewFragment();

        ((MessagingApp) MessagingApp.getApplication()).setMainActivity(this);

        // When the BACKGROUND preference changes, LiveViewManager calls this lambda, which
        // repaints mRoot with ThemeManager.getBackgroundColor().
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> mRoot.setBackgroundColor(ThemeManager.getBackgroundColor()));

        ((MessagingApp) MessagingApp.getApplication()).mExecutor.execute(() -> {


            mPrefs = PreferenceManager.getDefaultSharedPreferences(((MessagingApp) MessagingApp.getApplication()).getMainActivity());
            // Changed keys fall into three groups. Feature and display keys rebuild the tab view
            // and the balance. Badge and ball keys set balance and ball visibility. The polling
            // opt-out key resets the view pager.
            listener = (sharedPreferences, key) -> {
                if (key.equals(CAPreference.MESSAGE_COUNT.getKey())
                        || key.equals(CAPreference.HIDE_AVATAR_CONVERSATIONS.getKey())
                        || key.equals(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES.getKey())
                        || key.equals(CAPreference.MESSAGING_STREAM.getKey())
                        || key.equals(CAPreference.IS_SECOND_NUMBER_ENABLED.getKey())
                        || key.equals(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE.getKey())
                        || key.equals(CAPreference.SNIPPET_MAX_LINES.getKey())) {

                    slidingTabsFragment.invalidateView();

                    // The balance shows for a logged-in user with any one of three: analytics on
                    // and the whole database uploaded, stream on, or second number on. Example:
                    // logged in with stream on and analytics off passes through the second clause.
                    if ((CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE))
                            || (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM))
                            || (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED))) {
                        showTokenBalance(true, true);
                    } else {
                        showTokenBalance(false, false);
                    }

                    // The pager is rebuilt only when the stream key itself changed, no
                    // DatabaseSync is running, and the stream was not enabled from its preview.
                    if (key.equals(CAPreference.MESSAGING_STREAM.getKey())
                            && !DatabaseSync.Companion.isRunning() && !StreamListFragment.Companion.getEnabledFromPreview())
                        slidingTabsFragment.resetViewPager();

                } else if (key.equals(CAPreference.HIDE_CREDITS_BADGE.getKey())
                        || key.equals(CAPreference.HIDE_MEI_PULSATING_BALL.getKey())) {
                    // The first of analytics, stream and second number that is on decides the
                    // balance, and HIDE_CREDITS_BADGE hides it. Example: analytics off, stream
                    // off, second number on and badge hidden gives showTokenBalance(false, false).
                    // With none of the three on, the balance is left unchanged.
                    if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {
                        if (CAPreferences.getBoolean(CAPreference.HIDE_CREDITS_BADGE)) {
                            showTokenBalance(false, false);
                        } else {
                            showTokenBalance(true, true);
                        }
                    } else {
                        if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)) {

                            if (CAPreferences.getBoolean(CAPreference.HIDE_CREDITS_BADGE)) {
                                showTokenBalance(false, false);
                            } else {
                                showTokenBalance(true, true);
                            }
                        } else {

                            if (CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED)) {
                                if (CAPreferences.getBoolean(CAPreference.HIDE_CREDITS_BADGE)) {
                                    showTokenBalance(false, false);
                                } else {
                                    showTokenBalance(true, true);
                                }
                            }
                        }
                    }


                    // Runs for both badge and ball keys, so the ball's visibility always follows
                    // HIDE_MEI_PULSATING_BALL after either one changes.
                    if (CAPreferences.getBoolean(CAPreference.HIDE_MEI_PULSATING_BALL)) {
                        showBallView(false);
                    } else {
                        showBallView(true);
                    }
                } else if (key.equals(CAPreference.MEI_OPT_OUT_POLLING_FEATURE.getKey())) {

                    // Uses the same guard as the stream key: no running DatabaseSync and no stream
                    // enabled from preview.
                    if (!DatabaseSync.Companion.isRunning() && !StreamListFragment.Companion.getEnabledFromPreview())
                        slidingTabsFragment.resetViewPager();
                }
            };
            // Registration happens on the executor thread. Until this line runs, preference
            // changes are not reflected in the inbox.
            mPrefs.registerOnSharedPreferenceChangeListener(listener);
        });

        // Ball clicks are routed by priority. When AI is available, unread alerts come first, then
        // unread polls, then the circle menu. When only polls are available, unread polls come
        // first, then the AI-off menu. Otherwise a logged-in user gets the AI-off menu.
        ballView.setOnClickListener(v -> {
            // With showError false, isAbleToGetAI still shows the login snackbar for a logged-out
            // user. It hides only the analytics and upload prompts.
            if (isAbleToGetAI(false)) {
                // A ViewStub that still has a parent has not been inflated yet, so the alert and
                // poll views are created only on the first click that needs them.
                if (slidingTabsFragment.meiAlertViewStub != null) {
                    if (slidingTabsFragment.meiAlertViewStub.getParent() != null) {
                        slidingTabsFragment.initMeiAlertViewStub();
                    }
                }
                if (slidingTabsFragment.pollViewStub != null) {
                    if (slidingTabsFragment.pollViewStub.getParent() != null) {
                        slidingTabsFragment.initPollViewStub();
                    }
                }
                // Unread alerts win over unread polls. Example: 2 unread alerts and 5 unread polls
                // toggle only the alert view.
                if (slidingTabsFragment.meiAlertView != null && slidingTabsFragment.meiAlertView.getUnreadMeiMessagesCount() > 0) {
                    slidingTabsFragment.showOrHideMeiAlertView();
                } else if (slidingTabsFragment.pollView != null && slidingTabsFragment.pollView.getUnreadPollCount() > 0) {
                    slidingTabsFragment.showOrHidePollView();
                } else {

                    // When deployCircularMenu is false, the personality request runs directly with
                    // no menu.
                    if (deployCircularMenu) {
                        showMainCircleMenu();
                    } else {
                        runPersonality();
                    }
                }
            } else if (isAbleToGetPolls()) {
                // Reached when AI is unavailable but the user is logged in with the stream on. The
                // poll view stub is inflated on demand here as well.
                if (slidingTabsFragment.pollViewStub != null) {
                    if (slidingTabsFragment.pollViewStub.getParent() != null) {
                        slidingTabsFragment.initPollViewStub();
                    }
                }
                if (slidingTabsFragment.pollView != null && slidingTabsFragment.pollView.getUnreadPollCount() > 0) {
                    slidingTabsFragment.showOrHidePollView();
                } else {
                    if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                        showMainAIOFfCircleMenu();
                    }
                }

            } else {
                // A logged-out user reaches this branch after the login snackbar from
                // isAbleToGetAI and gets no menu.
                if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                        showMainAIOFfCircleMenu();

                }
            }
        });

        // A long press skips the unread checks and opens a menu at once.
        ballView.setOnLongClickListener(v -> {
            if (isAbleToGetAI(false)) {
                showMainCircleMenu();
            } else {
                if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                    showMainAIOFfCircleMenu();
                }
            }
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        });


        setProfileImage(null, true, true);
        // The fade is built once here and reused by each onPersonalityFinished call.
        viewOut = new AlphaAnimation(1.0f, 0.0f);
        viewOut.setDuration(2000);

        viewOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ballView.stopLine1Animation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // A full contact sync is queued only when contacts can be read. The extra asks
        // SyncContactsService for the full sync rather than a partial one.
        if (permission.hasPermissionsToReadContacts()) {
            Intent intent = new Intent(this, SyncContactsService.class);
            intent.putExtra("EXTRA_FULL_CONTACT_SYNC", true);
            SyncContactsService.enqueueWork(this, intent);
        }

        // The update check runs on its own named thread, with a looper for the HTTP handler and
        // the update dialogs, as after the permission request.
        Thread t = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                UpdateUtil.app_launched(MainActivity.this);
                Looper.loop();
            }
        }
        );
        t.setName("Update_Network_Call");
        t.start();


        // Each popup helper is given this activity and false on every launch.
        Rater.app_launched(this, false);
        OptInPopup.app_launched(this, false);
        OptInPollChatsPopup.app_launched(this, false);
        OptInLocationBasedPopup.app_launched(this, false);

        mTracker = ((MessagingApp) getApplication()).getDefaultTracker();

        // Uses the same three-clause rule as the preference listener, but passes false as the
        // second argument.
        if ((CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE))
                || (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM))
                || (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED))) {
            showTokenBalance(true, false);
        } else {
            showTokenBalance(false, false);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Registering here lets WebService and UploadUtil call onPersonalityFinished when their
        // requests end, which fades the ball's animation.
        WebService.getInstance().setOnAnimationStopListener(this);
        UploadUtil.setOnAnimationStopListener(this);

        // Logs the time since the reset at the top of onCreate.
        Log.v(TAG, "Finished (since last event: " + (DateFormatter.now() - time));
    }

    /**
     * Called from the onCreate background task and again 2000 ms into each onResume. The consent
     * shows only for a logged-in user while the main-screen flag is set and "don't show again" is
     * not.
     */
    private void launchContactConsent() {
        if (CAPreferences.getBoolean(CAPreference.SHOW_CONTACTS_SYNC_CONSENT_MAIN)
                && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                && !CAPreferences.getBoolean(CAPreference.DONT_SHOW_AGAIN_CONTACTS_SYNC_CONSENT)) {
            DialogHelper.showContactSyncConsent(this);
        }
    }

    /**
     * Request code 36 comes back to onActivityResult, where RESULT_OK refreshes the token balance.
     */
    private void askMei() {
        if (isAbleToGetAI(true)) {
            startActivityForResult(new Intent(this, LovesMeActivity.class), 36);
        }
    }

    /**
     * ViewStub.inflate may run only once, because afterwards the stub has no parent. Callers check
     * getParent() before calling this. The new ArcMenuView binds against mRoot, which now holds
     * the inflated views.
     */
    public void initArcMenuViewStub() {

        arcMenuViewStub.inflate();

        arcMenuView = new ArcMenuView(mRoot);
    }

    /**
     * Moves a copy of the ball from its toolbar spot to the centre of the screen, then shows a
     * circular showcase around it. Showing the showcase opens arcMenu, and dismissing it closes
     * the menu and hides the copy.
     */
    public void showMainCircleMenu() {

        if (arcMenuViewStub != null) {
            if (arcMenuViewStub.getParent() != null) {
                initArcMenuViewStub();
            }
        }

        // The copy is placed at the ball's window position less the status bar height. Example: a
        // window y of 600 with a 72 px status bar gives y 528 for the copy.
        final int[] locationBallView = new int[2];
        ballView.getLocationInWindow(locationBallView);
        final int statusBarHeight = Math.abs(Utils.getStatusBarHeight(this));

        final int ballViewX = locationBallView[0];
        final int ballViewY = locationBallView[1] - statusBarHeight;

        arcMenuView.animatedBallView.setVisibility(View.VISIBLE);
        arcMenuView.animatedBallView.setX(ballViewX);
        arcMenuView.animatedBallView.setY(ballViewY);

        // The position is applied again after the view is laid out, because start() and layout can
        // move it.
        arcMenuView.animatedBallView.post(() -> {
            arcMenuView.animatedBallView.setVersionColor("white");
            arcMenuView.animatedBallView.start();
            arcMenuView.animatedBallView.setX(ballViewX);
            arcMenuView.animatedBallView.setY(ballViewY);
        });

        // The move animation runs first. Its end callback fixes the copy at the centre and sets up
        // the showcase around that final spot.
        ViewUtil.moveViewToScreenCenter(arcMenuView.animatedBallView, arcMenuView.simpleShowCaseView, this, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared and the centre position set directly, so the view keeps
                // its place after the animation transform is removed.
                arcMenuView.animatedBallView.clearAnimation();
                ViewUtil.setViewToScreenCenter(arcMenuView.animatedBallView, arcMenuView.simpleShowCaseView, MainActivity.this);

                arcMenuView.animatedBallView.post(new Runnable() {
                    public void run() {

                        // initialize() runs before the target, shape and mask are set. The target
                        // and the circle shape both track the centred copy, and the mask uses the
                        // theme colour at 0.8 alpha.
                        arcMenuView.simpleShowCaseView.initialize();

                        arcMenuView.simpleShowCaseView.setShapePadding(1);
                        arcMenuView.simpleShowCaseView.setTarget(new ViewTarget(arcMenuView.animatedBallView, MainActivity.this, arcMenuView.simpleShowCaseView));
                        arcMenuView.simpleShowCaseView.setShape(new CircleShape(new ViewTarget(arcMenuView.animatedBallView, MainActivity.this, arcMenuView.simpleShowCaseView)));

                        arcMenuView.simpleShowCaseView.setMaskColour(ThemeManager.adjustAlpha(ThemeManager.getColor(), 0.8f));

                        arcMenuView.simpleShowCaseView.setDismissOnTouch(true);
                        arcMenuView.simpleShowCaseView.setDismissOnTargetTouch(true);

                        // isClose() and isOpen() guard each performClick, because performClick
                        // toggles the menu. Without the guard, a display or dismiss could close an
                        // open menu or open a closed one.
                        arcMenuView.simpleShowCaseView.addShowcaseListener(new ISimpleShowCaseListener() {
                            @Override
                            public void onShowcaseDisplayed(SimpleShowCaseView showcaseView) {
                                if (arcMenuView.arcMenu.isClose()) {
                                    arcMenuView.arcMenu.performClick();
                                }
                            }

                            @Override
                            public void onShowcaseDismissed(SimpleShowCaseView showcaseView) {
                                if (arcMenuView.arcMenu.isOpen()) {
                                    arcMenuView.arcMenu.performClick();
                                    arcMenuView.animatedBallView.setVisibility(View.GONE);
                                }
                            }
                        });
                        // The circular reveal needs Lollipop or newer. Older versions fall back to
                        // a fade.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            arcMenuView.simpleShowCaseView.setAnimationFactory(new CircularRevealAnimationFactory());
                        } else {
                            arcMenuView.simpleShowCaseView.setAnimationFactory(new FadeAnimationFactory());
                        }
                        arcMenuView.simpleShowCaseView.setDismissOnTargetTouch(true);

                        arcMenuView.simpleShowCaseView.show();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Uses the same move and showcase sequence as showMainCircleMenu, but opens arcMenuAIOff. It
     * is used when AI features cannot be used or are hidden.
     */
    public void showMainAIOFfCircleMenu() {

        if (arcMenuViewStub != null) {
            if (arcMenuViewStub.getParent() != null) {
                initArcMenuViewStub();
            }
        }

        final int[] locationBallView = new int[2];
        ballView.getLocationInWindow(locationBallView);
        final int statusBarHeight = Math.abs(Utils.getStatusBarHeight(this));

        final int ballViewX = locationBallView[0];
        final int ballViewY = locationBallView[1] - statusBarHeight;

        arcMenuView.animatedBallView.setVisibility(View.VISIBLE);
        arcMenuView.animatedBallView.setX(ballViewX);
        arcMenuView.animatedBallView.setY(ballViewY);

        arcMenuView.animatedBallView.post(() -> {
            arcMenuView.animatedBallView.setVersionColor("white");
            arcMenuView.animatedBallView.start();
            arcMenuView.animatedBallView.setX(ballViewX);
            arcMenuView.animatedBallView.setY(ballViewY);
        });

        ViewUtil.moveViewToScreenCenter(arcMenuView.animatedBallView, arcMenuView.simpleShowCaseView, this, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                arcMenuView.animatedBallView.clearAnimation();
                ViewUtil.setViewToScreenCenter(arcMenuView.animatedBallView, arcMenuView.simpleShowCaseView, MainActivity.this);

                arcMenuView.animatedBallView.post(new Runnable() {
                    public void run() {

                        arcMenuView.simpleShowCaseView.initialize();

                        arcMenuView.simpleShowCaseView.setShapePadding(1);
                        arcMenuView.simpleShowCaseView.setTarget(new ViewTarget(arcMenuView.animatedBallView, MainActivity.this, arcMenuView.simpleShowCaseView));
                        arcMenuView.simpleShowCaseView.setShape(new CircleShape(new ViewTarget(arcMenuView.animatedBallView, MainActivity.this, arcMenuView.simpleShowCaseView)));

                        arcMenuView.simpleShowCaseView.setMaskColour(ThemeManager.adjustAlpha(ThemeManager.getColor(), 0.8f));

                        arcMenuView.simpleShowCaseView.setDismissOnTouch(true);
                        arcMenuView.simpleShowCaseView.setDismissOnTargetTouch(true);

                        arcMenuView.simpleShowCaseView.addShowcaseListener(new ISimpleShowCaseListener() {
                            @Override
                            public void onShowcaseDisplayed(SimpleShowCaseView showcaseView) {
                                // Any running animation on the AI-off menu is cleared before the
                                // click that opens it.
                                if (arcMenuView.arcMenuAIOff.isClose()) {
                                    arcMenuView.arcMenuAIOff.clearAnimation();
                                    arcMenuView.arcMenuAIOff.performClick();
                                }
                            }

                            @Override
                            public void onShowcaseDismissed(SimpleShowCaseView showcaseView) {
                                if (arcMenuView.arcMenuAIOff.isOpen()) {
                                    arcMenuView.arcMenuAIOff.performClick();
                                    arcMenuView.animatedBallView.setVisibility(View.GONE);
                                }
                            }
                        });
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            arcMenuView.simpleShowCaseView.setAnimationFactory(new CircularRevealAnimationFactory());
                        } else {
                            arcMenuView.simpleShowCaseView.setAnimationFactory(new FadeAnimationFactory());
                        }
                        arcMenuView.simpleShowCaseView.setDismissOnTargetTouch(true);

                        arcMenuView.simpleShowCaseView.show();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Wraps the inflated arc menu layout. It holds the animated ball and avatar copies, the
     * showcase mask and four ArcMenu instances (private, saved contact, non-saved contact and
     * AI-off), each filled with items whose index decides the click action.
     */
    public class ArcMenuView {
        @BindView(R.id.animated_ballview)
        public BallView animatedBallView;
        @BindView(R.id.simpleShowCaseView)
        public SimpleShowCaseView simpleShowCaseView;
        @BindView(R.id.arcMenu)
        public ArcMenu arcMenu;
        @BindView(R.id.arcMenuAvatar)
        public ArcMenu arcMenuAvatar;
        @BindView(R.id.arcMenuAvatarNonSaved)
        public ArcMenu arcMenuAvatarNonSaved;
        @BindView(R.id.arcMenuAIOff)
        public ArcMenu arcMenuAIOff;
        @BindView(R.id.animated_avatar)
        public AvatarView animatedAvatar;

        /**
         * Must run only after the stub is inflated, because the binding looks the views up under
         * the given root.
         */
        public ArcMenuView(View view) {
            ButterKnife.bind(this, view);
            // All four menus get a transparent normal colour and icon, tooltip text in the theme's
            // on-primary colour, and the same tooltip side and gravity values. The non-saved
            // contact menu has no minimum radius and instead spans an arc from 0 to 270 degrees.
            arcMenu.setColorNormal(Color.TRANSPARENT);

            ColorDrawable transparentColorDrawable = new ColorDrawable(Color.TRANSPARENT);

            arcMenu.setIcon(transparentColorDrawable, transparentColorDrawable);
            arcMenu.setToolTipBackColor(Color.TRANSPARENT);
            arcMenu.setToolTipCorner(6);
            arcMenu.setToolTipTextSize(11);
            arcMenu.setToolTipPadding(4);
            arcMenu.setToolTipTextColor(ThemeManager.getTextOnColorPrimary());
            arcMenu.showTooltip(true);
            arcMenu.setToolTipSide(3873);
            arcMenu.setMinRadius(120);
            arcMenu.setMenuGravity(3849);
            arcMenu.findViewById(R.id.layArcMenu).setVisibility(View.INVISIBLE);

            arcMenuAvatar.setColorNormal(Color.TRANSPARENT);
            arcMenuAvatar.setIcon(transparentColorDrawable, transparentColorDrawable);
            arcMenuAvatar.setToolTipBackColor(Color.TRANSPARENT);
            arcMenuAvatar.setToolTipCorner(6);
            arcMenuAvatar.setToolTipTextSize(11);
            arcMenuAvatar.setToolTipSide(3873);
            arcMenuAvatar.setToolTipPadding(4);
            arcMenuAvatar.setToolTipTextColor(ThemeManager.getTextOnColorPrimary());
            arcMenuAvatar.showTooltip(true);
            arcMenuAvatar.setToolTipSide(3873);
            arcMenuAvatar.setMinRadius(120);
            arcMenuAvatar.setMenuGravity(3849);
            arcMenuAvatar.findViewById(R.id.layArcMenu).setVisibility(View.INVISIBLE);

            arcMenuAvatarNonSaved.setColorNormal(Color.TRANSPARENT);
            arcMenuAvatarNonSaved.setIcon(transparentColorDrawable, transparentColorDrawable);
            arcMenuAvatarNonSaved.setToolTipBackColor(Color.TRANSPARENT);
            arcMenuAvatarNonSaved.setToolTipCorner(6);
            arcMenuAvatarNonSaved.setToolTipTextSize(11);
            arcMenuAvatarNonSaved.setToolTipSide(3873);
            arcMenuAvatarNonSaved.setToolTipPadding(4);
            arcMenuAvatarNonSaved.setToolTipTextColor(ThemeManager.getTextOnColorPrimary());
            arcMenuAvatarNonSaved.showTooltip(true);
            arcMenuAvatarNonSaved.setToolTipSide(3873);
            arcMenuAvatarNonSaved.setMenuGravity(3849);
            arcMenuAvatarNonSaved.setArc(0f, 270f);
            arcMenuAvatarNonSaved.findViewById(R.id.layArcMenu).setVisibility(View.INVISIBLE);

            arcMenuAIOff.setColorNormal(Color.TRANSPARENT);
            arcMenuAIOff.setIcon(transparentColorDrawable, transparentColorDrawable);
            arcMenuAIOff.setToolTipBackColor(Color.TRANSPARENT);
            arcMenuAIOff.setToolTipCorner(6);
            arcMenuAIOff.setToolTipTextSize(11);
            arcMenuAIOff.setToolTipSide(3873);
            arcMenuAIOff.setToolTipPadding(4);
            arcMenuAIOff.setToolTipTextColor(ThemeManager.getTextOnColorPrimary());
            arcMenuAIOff.showTooltip(true);
            arcMenuAIOff.setToolTipSide(3873);
            arcMenuAIOff.setMinRadius(120);
            arcMenuAIOff.setMenuGravity(3849);
            arcMenuAIOff.findViewById(R.id.layArcMenu).setVisibility(View.INVISIBLE);
            //************************************************
            //PRIVATE ARC MENU
            //************************************************
            final int itemCount = ITEM_DRAWABLES.length;
            // Index i selects the icon, the label and the click position together, so
            // ITEM_DRAWABLES, ITEM_LABELS and the switch cases must stay in step.
            Drawable[] drawable = new Drawable[ITEM_DRAWABLES.length];
            for (int i = 0; i < itemCount; i++) {
                // Row item icon
                FloatingActionButton fab = new FloatingActionButton(MainActivity.this);
                // Set row item size
                fab.setSize(Util.dpToPx(48));
                // Set row item drawable
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {

                    // Above API 23, ResourcesCompat loads the resource directly. On 23 and below,
                    // VectorDrawableCompat is tried first, and a Resources.NotFoundException (for
                    // example for a non-vector mipmap) falls back to AppCompatDrawableManager.
                    drawable[i] = ResourcesCompat.getDrawable(getResources(), ITEM_DRAWABLES[i], getTheme());
                } else {
                    try {
                        drawable[i] = VectorDrawableCompat.create(getResources(), ITEM_DRAWABLES[i], MainActivity.this.getTheme());
                    } catch (Resources.NotFoundException e) {
                        drawable[i] = AppCompatDrawableManager.get().getDrawable(MainActivity.this, ITEM_DRAWABLES[i]);
                    }
                }
                // mutate() gives this icon its own drawable state, so the theme tint applied on
                // each THEME change does not reach other views that use the same resource.
                if (drawable[i] != null) {
                    final int finali = i;
                    LiveViewManager.registerView(CAPreference.THEME, this, key -> {
                        drawable[finali].mutate().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    });
                }

                fab.setIcon(drawable[i]);

                // Set row item theme background color
                fab.setBackgroundColor(ThemeManager.getTextOnColorPrimary());

                // Called on each pass. The child size ends up as the intrinsic height of the last
                // button added, and all buttons here are 48 dp.
                arcMenu.setChildSize(fab.getIntrinsicHeight());

                final int position = i;

                // Each item hides the showcase, hides the ball copy after 1500 / 5 = 300 ms, and
                // runs its action after 350 ms, closing the menu first if it is still open.
                arcMenu.addItem(fab, ITEM_LABELS[i], new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        simpleShowCaseView.hide();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animatedBallView.setVisibility(View.GONE);
                            }
                        }, 1500 / 5);
                        // Positions 0 to 4: personality, alert request, LovesMeActivity via
                        // askMei, the user's own contact details, and search.
                        switch (position) {
                            case 0:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (arcMenu.isOpen()) {
                                            arcMenu.performClick();
                                        }
                                        runPersonality();
                                    }
                                }, 350);
                                break;
                            case 1:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (arcMenu.isOpen()) {
                                            arcMenu.performClick();
                                        }
                                        requestMeiAlerts();
                                    }
                                }, 350);
                                break;
                            case 2:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (arcMenu.isOpen()) {
                                            arcMenu.performClick();
                                        }
                                        askMei();
                                    }
                                }, 350);
                                break;
                            case 3:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (arcMenu.isOpen()) {
                                            arcMenu.performClick();
                                        }
                                        Intent contactDetailsIntent = new Intent(getApplicationContext(), ContactDetailsActivity.class);
                                        startActivityForResult(contactDetailsIntent, Constants.CONTACT_DETAILS_REQUEST_CODE);
                                    }
                                }, 350);
                                break;
                            case 4:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (arcMenu.isOpen()) {
                                            arcMenu.performClick();
                                        }
                                        startActivity(SearchActivity.class);
                                    }
                                }, 350);
                                break;

                        }
                    }
                });
            }

            //************************************************
            //SAVED CONTACT ARC MENU
            //************************************************
            final int itemCountAvatar = AvatarView.ITEM_DRAWABLES_AVATAR.length;
            Drawable[] drawableAvatar = new Drawable[AvatarView.ITEM_DRAWABLES_AVATAR.length];
            for (int i = 0; i < itemCountAvatar; i++) {
                // With HIDE_ALL_AI_FEATURES on, indices 0, 1 and 2 (personality, alerts and user
                // details) are skipped and their drawableAvatar slots stay null. The remaining
                // entries keep their original index, so the switch below still matches.
                if (!CAPreferences.getBoolean(CAPreference.HIDE_ALL_AI_FEATURES) || i != 0) {
                    if (!CAPreferences.getBoolean(CAPreference.HIDE_ALL_AI_FEATURES) || i != 1) {
                        if (!CAPreferences.getBoolean(CAPreference.HIDE_ALL_AI_FEATURES) || i != 2) {
                            // Row item icon
                            FloatingActionButton fab = new FloatingActionButton(MainActivity.this);
                            // Set row item size
                            fab.setSize(Util.dpToPx(48));
                            // Set row item drawable
                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {

                                drawableAvatar[i] = ResourcesCompat.getDrawable(getResources(), AvatarView.ITEM_DRAWABLES_AVATAR[i], getTheme());
                            } else {
                                try {
                                    drawableAvatar[i] = VectorDrawableCompat.create(getResources(), AvatarView.ITEM_DRAWABLES_AVATAR[i], MainActivity.this.getTheme());
                                } catch (Resources.NotFoundException e) {
                                    drawableAvatar[i] = AppCompatDrawableManager.get().getDrawable(MainActivity.this, AvatarView.ITEM_DRAWABLES_AVATAR[i]);
                                }
                            }
                            if (drawableAvatar[i] != null) {
                                final int finali = i;
                                LiveViewManager.registerView(CAPreference.THEME, this, key -> {
                                    drawableAvatar[finali].mutate().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                                });
                            }
                            fab.setIcon(drawableAvatar[i]);

                            fab.setBackgroundColor(ThemeManager.getTextOnColorPrimary());
                            arcMenuAvatar.setChildSize(fab.getIntrinsicHeight());

                            final int position = i;

                            arcMenuAvatar.addItem(fab, AvatarView.ITEM_LABELS_AVATAR[i], new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    simpleShowCaseView.hide();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The avatar menus hide animatedAvatar rather than the
                                            // ball copy.
                                            animatedAvatar.setVisibility(View.GONE);
                                        }
                                    }, 1500 / 5);
                                    // Positions 0 to 4 call avatarView: personality, alerts, user
                                    // details, contact details and call.
                                    switch (position) {
                                        case 0:
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (arcMenuAvatar.isOpen()) {
                                                        arcMenuAvatar.performClick();
                                                    }
                                                    avatarView.runPersonality();
                                                }
                                            }, 350);
                                            break;
                                        case 1:
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (arcMenuAvatar.isOpen()) {
                                                        arcMenuAvatar.performClick();
                                                    }
                                                    avatarView.requestMeiAlerts();
                                                }
                                            }, 350);
                                            break;
                                        case 2:
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (arcMenuAvatar.isOpen()) {
                                                        arcMenuAvatar.performClick();
                                                    }
                                                    avatarView.showUserDetails();
                                                }
                                            }, 350);
                                            break;
                                        case 3:
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (arcMenuAvatar.isOpen()) {
                                                        arcMenuAvatar.performClick();
                                                    }
                                                    avatarView.showContactDetails();
                                                }
                                            }, 350);
                                            break;
                                        case 4:
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (arcMenuAvatar.isOpen()) {
                                                        arcMenuAvatar.performClick();
                                                    }
                                                    avatarView.callContact();
                                                }
                                            }, 350);
                                            break;

                                    }
                                }
                            });
                        }
                    }
                }
            }
            //************************************************
            //NON-SAVED CONTACT ARC MENU
            //************************************************
            final int itemCountAvatarNonSaved = AvatarView.ITEM_DRAWABLES_AVATAR_NON_SAVED.length;
            // Every entry of the non-saved arrays is added, with no AI filter.
            Drawable[] drawableAvatarNonSaved = new Drawable[AvatarView.ITEM_DRAWABLES_AVATAR_NON_SAVED.length];
            for (int i = 0; i < itemCountAvatarNonSaved; i++) {
                // Row item icon
                FloatingActionButton fab = new FloatingActionButton(MainActivity.this);
                // Set row item size
                fab.setSize(Util.dpToPx(48));
                // Set row item drawable
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {

                    drawableAvatarNonSaved[i] = ResourcesCompat.getDrawable(getResources(), AvatarView.ITEM_DRAWABLES_AVATAR_NON_SAVED[i], getTheme());
                } else {
                    try {
                        drawableAvatarNonSaved[i] = VectorDrawableCompat.create(getResources(), AvatarView.ITEM_DRAWABLES_AVATAR_NON_SAVED[i], MainActivity.this.getTheme());
                    } catch (Resources.NotFoundException e) {
                        drawableAvatarNonSaved[i] = AppCompatDrawableManager.get().getDrawable(MainActivity.this, AvatarView.ITEM_DRAWABLES_AVATAR_NON_SAVED[i]);
                    }
                }
                if (drawableAvatarNonSaved[i] != null) {
                    final int finali = i;
                    LiveViewManager.registerView(CAPreference.THEME, this, key -> {
                        drawableAvatarNonSaved[finali].mutate().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                    });
                }
                fab.setIcon(drawableAvatarNonSaved[i]);
                fab.setBackgroundColor(ThemeManager.getTextOnColorPrimary());
                arcMenuAvatarNonSaved.setChildSize(fab.getIntrinsicHeight());

                final int position = i;
                arcMenuAvatarNonSaved.addItem(fab, AvatarView.ITEM_LABELS_AVATAR_NON_SAVED[i], new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        simpleShowCaseView.hide();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animatedAvatar.setVisibility(View.GONE);
                            }
                        }, 1500 / 5);
                        // Positions 0 to 2: contact details, call, and add to contacts.
                        switch (position) {
                            case 0:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (arcMenuAvatarNonSaved.isOpen()) {
                                            arcMenuAvatarNonSaved.performClick();
                                        }
                                        avatarView.showContactDetails();
                                    }
                                }, 350);
                                break;
                            case 1:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (arcMenuAvatarNonSaved.isOpen()) {
                                            arcMenuAvatarNonSaved.performClick();
                                        }
                                        avatarView.callContact();
                                    }
                                }, 350);
                                break;
                            case 2:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (arcMenuAvatarNonSaved.isOpen()) {
                                            arcMenuAvatarNonSaved.performClick();
                                        }
                                        avatarView.addToContacts();
                                    }
                                }, 350);
                                break;
                        }
                    }
                });
            }
            //************************************************
            //AI OFF ARC MENU
            //************************************************
            final int itemCountAIOff = ITEM_DRAWABLES_AI_OFF.length;
            Drawable[] drawableAIOff = new Drawable[ITEM_DRAWABLES_AI_OFF.length];
            for (int i = 0; i < itemCountAIOff; i++) {
                // These two tests pick two of the three entries. Hidden AI skips index 1 and keeps
                // 0 ("show") and 2. Visible AI skips index 0 and keeps 1 ("hide") and 2. Example:
                // HIDE_ALL_AI_FEATURES false makes the second test false for i = 0 only.
                if (CAPreferences.getBoolean(CAPreference.HIDE_ALL_AI_FEATURES) != true || i != 1) {
                    if (CAPreferences.getBoolean(CAPreference.HIDE_ALL_AI_FEATURES) != false || i != 0) {
                        // Row item icon
                        FloatingActionButton fab = new FloatingActionButton(MainActivity.this);
                        // Set row item size
                        fab.setSize(Util.dpToPx(48));
                        // Set row item drawable
                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {

                            drawableAIOff[i] = ResourcesCompat.getDrawable(getResources(), ITEM_DRAWABLES_AI_OFF[i], getTheme());
                        } else {
                            try {
                                drawableAIOff[i] = VectorDrawableCompat.create(getResources(), ITEM_DRAWABLES_AI_OFF[i], MainActivity.this.getTheme());
                            } catch (Resources.NotFoundException e) {
                                drawableAIOff[i] = AppCompatDrawableManager.get().getDrawable(MainActivity.this, ITEM_DRAWABLES_AI_OFF[i]);
                            }
                        }
                        if (drawableAIOff[i] != null) {
                            final int finali = i;
                            LiveViewManager.registerView(CAPreference.THEME, this, key -> {
                                drawableAIOff[finali].mutate().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                            });
                        }
                        fab.setIcon(drawableAIOff[i]);

                        fab.setBackgroundColor(ThemeManager.getTextOnColorPrimary());

                        arcMenuAIOff.setChildSize(fab.getIntrinsicHeight());

                        final int position = i;

                        arcMenuAIOff.addItem(fab, ITEM_LABELS_AI_OFF[i], new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                simpleShowCaseView.hide();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        animatedBallView.setVisibility(View.GONE);
                                    }
                                }, 1500 / 5);
                                // Each position matches its index in ITEM_DRAWABLES_AI_OFF and
                                // ITEM_LABELS_AI_OFF.
                                switch (position) {
                                    case 0:
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (arcMenuAIOff.isOpen()) {
                                                    arcMenuAIOff.performClick();
                                                }
                                                // Clearing the flag and restarting the activity with
                                                // its own intent, with no animation, rebuilds every
                                                // menu under the new setting.
                                                CAPreferences.setBoolean(CAPreference.HIDE_ALL_AI_FEATURES, false);

                                                Intent intent = getIntent();
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                finish();
                                                startActivity(intent);
                                            }
                                        }, 350);
                                        break;
                                    case 1:
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (arcMenuAIOff.isOpen()) {
                                                    arcMenuAIOff.performClick();
                                                }
                                                // The hide needs confirmation. Cancel does nothing,
                                                // and Hide runs the listener below.
                                                final CADialog dialog = new CADialog();
                                                dialog.setContext(MainActivity.this);
                                                dialog.setTitle(R.string.hide_ai_features_question_mark);
                                                dialog.setMessage(R.string.hide_ai_features_message_dialog);
                                                dialog.setNegativeButton(R.string.cancel, null);
                                                dialog.setPositiveButton(R.string.hide, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The ball flag is set along with the AI flag, and
                                                        // the ball is made invisible before the restart so
                                                        // it does not show on the outgoing screen.
                                                        CAPreferences.setBoolean(CAPreference.HIDE_ALL_AI_FEATURES, true);
                                                        CAPreferences.setBoolean(CAPreference.HIDE_MEI_PULSATING_BALL, true);

                                                        ballView.setVisibility(View.INVISIBLE);


                                                        Intent intent = getIntent();
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                        finish();
                                                        startActivity(intent);
                                                    }
                                                });

                                                dialog.show();
                                            }
                                        }, 350);
                                        break;
                                    case 2:
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (arcMenuAIOff.isOpen()) {
                                                    arcMenuAIOff.performClick();
                                                }
                                                // Opens the settings category loaded from
                                                // settings_crushh and highlights the AI entry.
                                                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                                                intent.putExtra("category", R.xml.settings_crushh);
                                                intent.putExtra(SettingsFragment.ARG_POSITION_TO_HIGHLIGHT, SettingsFragment.HIGHLIGHT_JUST_AI);
                                                startActivity(intent);
                                            }
                                        }, 350);
                                        break;

                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here and set in onResume, so the flag is true only while the activity is
        // resumed.
        isInForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;

        Log.i(TAG, "Setting screen name: " + TAG);
        // The tracker was set in onCreate, which always runs before onResume.
        mTracker.setScreenName("" + TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The notification dialogs, poll results and contact consent run 2000 ms after each
        // resume.
        new Handler().postDelayed(() -> {
            displayWaitingNotifications();
            displayPollModerationResults();
            launchContactConsent();
        }, 2000);

        // The same balance rule as in onCreate, evaluated again in case flags changed while the
        // activity was away.
        if ((CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE))
                || (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM))
                || (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED))) {
            showTokenBalance(true, false);
        } else {
            showTokenBalance(false, false);
        }

        // Restarts the ball animation when a personality call or a message request is still in
        // flight, because the animation may have stopped while the activity was in the background.
        if (WebService.isPersonalityCallRunning) {
            ballView.startLine1Animation();
            ballView.startLine2Animation();
        } else if (UploadUtil.requestMeiMessageRunning) {
            ballView.startLine1Animation();
            ballView.startLine2Animation();
        }
        // Close any arc menu that is still open while its showcase is hidden
        if (arcMenuView != null) {
            // A menu can stay open after its showcase is gone, for example after an item opened
            // another screen. Clicking it again here closes it.
            if (arcMenuView.arcMenu != null) {
                if (arcMenuView.arcMenu.isOpen()) {
                    if (arcMenuView.simpleShowCaseView.getVisibility() != View.VISIBLE) {
                        arcMenuView.arcMenu.performClick();
                        arcMenuView.animatedBallView.setVisibility(View.GONE);
                    }
                }
            }
        }
        if (arcMenuView != null) {
            if (arcMenuView.arcMenuAvatarNonSaved != null) {
                if (arcMenuView.arcMenuAvatarNonSaved.isOpen()) {
                    if (arcMenuView.simpleShowCaseView.getVisibility() != View.VISIBLE) {
                        arcMenuView.arcMenuAvatarNonSaved.performClick();
                        arcMenuView.animatedAvatar.setVisibility(View.GONE);
                    }
                }
            }
        }
        if (arcMenuView != null) {
            if (arcMenuView.arcMenuAvatar != null) {
                if (arcMenuView.arcMenuAvatar.isOpen()) {
                    if (arcMenuView.simpleShowCaseView.getVisibility() != View.VISIBLE) {
                        arcMenuView.arcMenuAvatar.performClick();

                        arcMenuView.animatedAvatar.setVisibility(View.GONE);
                    }
                }
            }
        }

        // On a background thread, asks again for the default-SMS role and, while lastUploadFailed
        // is false, tries to start the first database upload.
        Thread thread = new Thread(() -> {
            launchAskDefaultActivity();
            if (!lastUploadFailed) {
                launchProgressUploadActivity();
                lastUploadFailed = false;
            }
        });
        thread.start();

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The default-SMS check runs off the main thread. When the app is not the default,
                // askDefaultSMS offers a snackbar action for it.
                if (!Utils.isDefaultSmsApp(getApplicationContext())) {
                    askDefaultSMS();
                }
            }
        }
        );
        thread.start();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is cleared and refilled by the fragment each time it is prepared, so items
        // follow the current tab instead of piling up.
        menu.clear();
        slidingTabsFragment.inflateToolbar(menu, inflater, this);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home has no action. It falls through to the final return true, which consumes it.
            case android.R.id.home:
                break;
            case R.id.menu_redeem_code:
                CADialog creditRedeemDialog = CreditRedeemDialog.newInstance();
                creditRedeemDialog.setContext(this);
                creditRedeemDialog.show();
                return true;
            case R.id.menu_feedback:
                startActivity(FeedbackActivity.class);
                return true;
            case R.id.menu_about_mei:
                startActivity(ActivityAboutMei.class);
                return true;
            case R.id.menu_refer_friend:
                // Describes the referral content for the Branch SDK. Both index modes are public.
                BranchUniversalObject buo = new BranchUniversalObject()
                        .setCanonicalIdentifier("com.zenrilor.messaging.Referrals")
                        .setTitle(getString(R.string.referral))
                        .setContentDescription(getString(R.string.referring_a_friend))
                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                        .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                // The link carries the store URL, the hashed user id and the current time in
                // milliseconds. The time makes each generated link's parameters distinct.
                LinkProperties lp = new LinkProperties()
                        .setChannel("mei_app")
                        .setFeature("referring")
                        .setCampaign("branch_refer_friend")
                        .setStage("new user")
                        .addControlParameter("play_store_url", getString(R.string.play_base_url))
                        .addControlParameter("hash_user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
                        .addControlParameter("custom_random", Long.toString(Calendar.getInstance().getTimeInMillis()));

                // When link creation succeeds, a logged-in user gets the short link in the message
                // body and others get the plain store URL. On failure, a logged-in user gets the
                // store URL with "&referrer=" and the hashed id appended.
                buo.generateShortUrl(this, lp,
                        (url, error) -> {
                            Intent smsIntent = new Intent(this, CreateMessageActivity.class);
                            if (error == null) {
                                Log.i("BRANCH SDK", "got my Branch link to share: " + url);
                                if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                                    smsIntent.putExtra("sms_body", getString(R.string.refer_friend_prefilled) + " " + url);
                                } else {
                                    smsIntent.putExtra("sms_body", getString(R.string.refer_friend_prefilled) + " " + getString(R.string.play_base_url));
                                }
                                startActivity(smsIntent);
                            } else {
                                if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                                    String hash_user_id = CAPreferences.getString(CAPreference.HASHED_USER_ID);
                                    smsIntent.putExtra("sms_body", getString(R.string.refer_friend_prefilled) + " " + getString(R.string.play_base_url) + "&referrer=" + hash_user_id);
                                } else {
                                    smsIntent.putExtra("sms_body", getString(R.string.refer_friend_prefilled) + " " + getString(R.string.play_base_url));
                                }
                                startActivity(smsIntent);
                            }
                        });
                // Both analytics events are logged as soon as the link is requested, without
                // waiting for the callback.
                Bundle bundle1 = new Bundle();
                bundle1.putInt("value", 1);
                mFirebaseAnalytics.logEvent("Refer_Friend", bundle1);
                BranchEvent branchEvent = new BranchEvent("Referring_Friend");
                branchEvent.logEvent(this);
                return true;
            case R.id.menu_search:
                startActivity(SearchActivity.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void setViewFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is looked up by tag first, so the instance restored after recreation is
        // reused instead of stacking a second one.
        slidingTabsFragment = (SlidingTabsFragment) fragmentManager.findFragmentByTag(SlidingTabsFragment.TAG);

        if (slidingTabsFragment == null) {
            slidingTabsFragment = new SlidingTabsFragment();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, slidingTabsFragment, SlidingTabsFragment.TAG);
        fragmentTransaction.commit();

        // After 1000 ms, at most one tab is opened: poll discussions first, then the poll list,
        // then the stream. Only the flag that was used is reset.
        new Handler().postDelayed(() -> {
            if (shouldOpenPollDiscussionsFragment) {
                slidingTabsFragment.clickOnFollowTab();
                shouldOpenPollDiscussionsFragment = false;
            } else if (shouldOpenPollListFragment) {
                slidingTabsFragment.clickOnPollTab();
                shouldOpenPollListFragment = false;
            } else if (shouldOpenStream) {
                slidingTabsFragment.clickOnStreamTab();
                slidingTabsFragment.onPageSelected(0);
                shouldOpenStream = false;
            }
        }, 1000);
    }

    public void reloadViewFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A new instance is created each time, so the tabs are rebuilt from scratch even when a
        // fragment already exists.
        slidingTabsFragment = new SlidingTabsFragment();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, slidingTabsFragment, SlidingTabsFragment.TAG);
        // Allowing state loss lets this run from onActivityResult, onNewIntent or an EventBus
        // callback after the state may have been saved, where plain commit() would throw.
        fragmentTransaction.commitAllowingStateLoss();

        new Handler().postDelayed(() -> {
            if (shouldOpenPollDiscussionsFragment) {
                slidingTabsFragment.clickOnFollowTab();
                shouldOpenPollDiscussionsFragment = false;
            } else if (shouldOpenPollListFragment) {
                slidingTabsFragment.clickOnPollTab();
                shouldOpenPollListFragment = false;
            } else if (shouldOpenStream) {
                slidingTabsFragment.clickOnStreamTab();
                slidingTabsFragment.onPageSelected(0);
                shouldOpenStream = false;
            }
        }, 1000);
    }

    public void launchAskDefaultActivity() {
        // The static isRunning flag stops the several callers (the onCreate task, the onResume
        // thread) from stacking two AskDefaultActivity screens.
        if (!Utils.isDefaultSmsApp(this) && !AskDefaultActivity.isRunning) {
            AskDefaultActivity.isRunning = true;
            Intent defaultIntent = new Intent(this, AskDefaultActivity.class);
            defaultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 2354 is shared with setDefaultSmsApp, so both results go through the
            // same branch of onActivityResult.
            startActivityForResult(defaultIntent, 2354);
        }
    }

    public void launchLoginActivity(boolean startFromSettings, boolean isFromStream) {
        // An id of -1 is treated as having no active user, which routes to the login screen even
        // when the logged-in flag is set.
        int myActiveUserID = new ContactsDatabase(this).getMyActiveUserID();
        // An already logged-in user with an active id only gets the permission request, and only
        // when some permission is missing.
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && myActiveUserID != -1) {
            if (!permission.hasAllPermissionsForApp(this)) {
                permission.requestAllPermission(this);
            }
        } else {
            // Logged-out users see the login screen unless they chose not to see it again. Coming
            // from settings overrides that choice.
            if (!CAPreferences.getBoolean(CAPreference.LOGIN_DONT_SHOW_AGAIN) || startFromSettings) {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                // Stream logins use their own request code, so onActivityResult can set
                // shouldOpenStream instead of running the full setup.
                if (isFromStream) {
                    startActivityForResult(loginIntent, Constants.LOGIN_REQUEST_CODE_FROM_STREAM);
                } else {
                    startActivityForResult(loginIntent, Constants.LOGIN_REQUEST_CODE);
                }
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    @Override
    public void onPositiveButtonClicked() {

        // The value set by onRequestPermissionsResult decides the action: 0 requests the
        // permissions again, 1 opens the app's system settings.
        switch (mDialogType) {
            case 0:
                permission.requestAllPermission(this);
                break;
            case 1:
                redirectToAppSettings(this);
                break;
        }
    }

    public void redirectToAppSettings(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI opens this app's details page. The flags start it in a new task that is
        // kept out of recents and history.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);
    }

    @Override
    public void onNegativeButtonClicked() {

    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for request code 1140 are handled here. Other codes only reach super.
        if (requestCode == 1140) {
            // The first three results must all be granted. Any denial goes to the rationale or
            // settings dialog below.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                ((MessagingApp) MessagingApp.getApplication()).mExecutor.execute(() -> {
                    // Looper.prepare throws when the executor thread already has a looper. That
                    // exception is ignored so the thread reuses its existing looper.
                    try {
                        Looper.prepare();
                    } catch (Exception e) {
                        ;
                    }

                    if (!Utils.isDefaultSmsApp(getApplicationContext())) {
                        askDefaultSMS();
                    }
                    // Each subsystem is initialised only if it has not been already, so this block
                    // can run again after login or a default-SMS grant without initialising twice.
                    if (!Contact.isInitialized()) {
                        Contact.init(getApplicationContext());
                        Log.d(TAG, "Contact.init");
                    }
                    if (DraftCache.getInstance() == null) {
                        DraftCache.init(getApplicationContext());
                    }
                    if (!Conversation.isInitialized()) {
                        Conversation.init(getApplicationContext());
                    }
                    if (!NotificationManager.isInitialized()) {
                        NotificationManager.init(getApplicationContext());
                    }


                    // Looper.loop keeps this executor thread in its message loop after the setup,
                    // so handlers that UpdateUtil creates on it can receive messages.
                    UpdateUtil.app_launched(this);
                    try {
                        Looper.loop();
                    } catch (Exception e) {
                        ;
                    }
                });
                // Runs ContactsDatabase.establishThreads on its own thread, separate from the
                // executor setup.
                new Thread(() -> {

                    new ContactsDatabase(MainActivity.this.getApplicationContext()).establishThreads();

                }).start();
                // The fragment is rebuilt and the current intent handled again, so the inbox
                // reloads with the new permissions, and the notifications that asked for contacts,
                // phone state and SMS access are cancelled.
                reloadViewFragment();
                onNewIntent(getIntent());
                InitializerHelper.cancelNotificationReadContacts(this);
                InitializerHelper.cancelNotificationReadPhoneState(this);
                InitializerHelper.cancelNotificationReadSms(this);
            } else {

                // shouldShowRequestPermissionRationale returns false once a permission is
                // permanently denied. Example: phone state, SMS and contacts return true but
                // storage returns false, so the settings dialog (type 1) opens instead of the
                // re-ask dialog.
                boolean showRationaleReadPhoneState =
                        shouldShowRequestPermissionRationale(READ_PHONE_STATE_PERMISSION);
                boolean showRationaleReadSms =
                        shouldShowRequestPermissionRationale(READ_SMS_PERMISSION);
                boolean showRationaleReadContacts =
                        shouldShowRequestPermissionRationale(READ_CONTACTS_PERMISSION);
                boolean showRationaleWrite =
                        shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE_PERMISSION);
                if (showRationaleReadPhoneState && showRationaleReadSms && showRationaleReadContacts && showRationaleWrite) {
                    mDialogType = 0;
                    openAlertDialog(mRequestPermissions, mGrantPermissions, mCancel, this, this);
                } else {
                    mDialogType = 1;
                    openAlertDialog(mRequsetSettings, mGoToSettings, mCancel, this, this);
                }


            }
        }

    }

    public static void openAlertDialog(String messageResourceId, String positiveButtonText, String negativeButtonText, final OnDialogButtonClickListener listener, Context context) {

        // The title is always the app name. The message argument is plain text, not a resource id.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onPositiveButtonClicked();

            }
        });

        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onNegativeButtonClicked();
            }
        });

        builder.setTitle(context.getResources().getString(R.string.app_name));

        builder.setMessage(messageResourceId);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Not cancelable, so the dialog closes only through one of its buttons, and each button
        // calls the listener.
        builder.setCancelable(false);
        builder.create().show();
    }


    public static void confirmDeleteThreadDialog(final DeleteThreadListener listener, Collection<Long> threadIds,
                                                 boolean canLockedExist, Context context) {
        // The message depends on the thread ids. Null means delete all conversations, and a
        // collection gives a plural text built from its size.
        View contents = View.inflate(context, R.layout.dialog_delete_thread, null);
        TextView msg = contents.findViewById(R.id.message);

        if (threadIds == null) {
            msg.setText(R.string.confirm_delete_all_conversations);
        } else {
            // The count is passed both to pick the plural form and as its format argument.
            // Example: three ids give the plural text formatted with 3.
            int cnt = threadIds.size();
            msg.setText(context.getResources().getQuantityString(
                    R.plurals.confirm_delete_conversation, cnt, cnt));
        }
        final CheckBox checkbox = contents.findViewById(R.id.delete_locked);
        // The locked-messages checkbox is hidden when no locked messages can exist. Otherwise the
        // listener starts from the checkbox's current state and follows every click.
        if (!canLockedExist) {
            checkbox.setVisibility(View.GONE);
        } else {
            listener.setDeleteLockedMessage(checkbox.isChecked());
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.setDeleteLockedMessage(checkbox.isChecked());
                }
            });
        }
        // Delete hands the click to the DeleteThreadListener. Cancel only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.confirm_dialog_title)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setPositiveButton(R.string.delete, listener)
                .setNegativeButton(R.string.cancel, null)
                .setView(contents)
                .show();
    }

    public static class DeleteThreadListener implements DialogInterface.OnClickListener {
        /**
         * Holds the checkbox choice made in the dialog at the moment Delete is clicked.
         */
        private boolean mDeleteLockedMessages;
        /**
         * A null collection means all threads. The same null check in onClick picks between
         * deleting all threads and deleting the listed ones.
         */
        private final Collection<Long> mThreadIds;
        private final Conversation.ConversationQueryHandler mHandler;
        private final Context mContext;

        public DeleteThreadListener(Collection<Long> threadIds, Conversation.ConversationQueryHandler handler,
                                    Context context) {
            mThreadIds = threadIds;
            mHandler = handler;
            mContext = context;
        }

        public void setDeleteLockedMessage(boolean deleteLockedMessages) {
            mDeleteLockedMessages = deleteLockedMessages;
        }

        /**
         * Read reports are handled before deleting, and the deletion runs in the callback given to
         * MessageUtils.handleReadReport.
         */
        @Override
        public void onClick(DialogInterface dialog, final int whichButton) {
            // 129: read status "deleted without being read"
            MessageUtils.handleReadReport(mContext, mThreadIds,
                    129, () -> {
                        // Deleting all threads also refreshes DraftCache. Deleting selected
                        // threads passes only those ids to Conversation.startDelete.
                        if (mThreadIds == null) {
                            Conversation.startDeleteAll(mHandler, 1801,
                                    mDeleteLockedMessages);
                            DraftCache.getInstance().refresh();
                        } else {
                            Conversation.startDelete(mHandler, 1801,
                                    mDeleteLockedMessages,
                                    mThreadIds);
                        }
                    });
            // The dialog closes right away, and the deletion itself continues through the query
            // handler.
            dialog.dismiss();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stored first so that later getIntent calls (onStart's Branch init, the restarts in
        // onActivityResult) see this intent instead of the launch one.
        setIntent(intent);
        // Each call sets both poll flags again from the extras, so an intent without those extras
        // clears any pending tab choice.
        boolean isStartingConversation =
                intent.hasExtra("conversation_id");
        shouldOpenPollDiscussionsFragment = intent.hasExtra("show_poll_discussions");
        shouldOpenPollListFragment = intent.hasExtra("show_poll_to_moderate") || intent.hasExtra("show_poll_results");
        if (intent.getData() != null) {
            String scheme = intent.getData().getScheme();
            if (scheme != null) {
                // Any data scheme that starts with sms or mms counts as opening a conversation.
                // Example: both smsto and mmsto match.
                isStartingConversation = isStartingConversation
                        || scheme.startsWith("sms")
                        || scheme.startsWith("mms");
            }
        }
        // A conversation intent is sent on to MessageListActivity by changing its target class, so
        // all its extras and data go along.
        if (isStartingConversation) {
            intent.setClass(this, MessageListActivity.class);
            startActivity(intent);
        } else {
            // Data URIs that match the blog address open ActivityAboutMei, and those containing
            // the article slug open ArticlesActivity. Other URIs stay on the inbox.
            Uri uri = intent.getData();
            if (uri != null && uri.toString().contains("https://messenger.example/blog")) {
                intent.setClass(this, ActivityAboutMei.class);
                startActivity(intent);
            } else if (uri != null && uri.toString().contains("how-to-convert-whatsapp-messages-to-text-sms")) {
                intent.setClass(this, ArticlesActivity.class);
                startActivity(intent);
            }
        }


        // A running inbox is rebuilt so the poll tab is shown now; a new one does it in
        // setViewFragment.
        if ((shouldOpenPollDiscussionsFragment || shouldOpenPollListFragment)
                && slidingTabsFragment != null && slidingTabsFragment.isAdded()) {
            reloadViewFragment();
        }

        // super.onNewIntent runs last, after all the routing above.
        super.onNewIntent(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onFragmentRefresh(FragmentRefreshEvent fragmentRefreshEvent) {
        Log.d(TAG, "fragmentRefreshEvent");
        if (fragmentRefreshEvent != null) {
            // The sticky event is removed so it is not delivered again when onStart registers with
            // EventBus next time.
            EventBus.getDefault().removeStickyEvent(FragmentRefreshEvent.class);
        }
        // The fragment is rebuilt even when the event is null.
        reloadViewFragment();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistered in onStop and registered again in onStart, so events are received only
        // while the activity is started. Sticky events posted in between arrive on the next
        // register.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Marking messages seen, the colour prediction check and the unread badge update run only
        // while the screen is on.
        if (isScreenOn()) {
            // MarkSeenHandler runs on a new thread, with an intent that names its class.
            new Thread(() -> {

                Intent markSeenIntent = new Intent(this, MarkSeenHandler.class);
                new MarkSeenHandler(this).markSeen(markSeenIntent);

            }).start();
            checkColorPrediction();
            UnreadBadgeService.update(this);
        }
        // Jobs, referral setup, the token service and token resend run 3000 ms after each start.
        new Handler().postDelayed(() -> {
            // The second clause repeats IS_DATABASE_SYNCED, so the job is scheduled whenever that
            // flag is set. It uses the same create-and-retry pattern as the other jobs.
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED) || (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED) && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM))) {
                try {
                    NewMessagesCheckJob.scheduleNewMessageCheckJob();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    JobManager.create(this).addJobCreator(new MeiJobCreator());
                    NewMessagesCheckJob.scheduleNewMessageCheckJob();
                }
            }

            ((MessagingApp) MessagingApp.getApplication()).mExecutor.execute(() -> {
                // The Branch session is started with the current intent's data. A
                // NullPointerException during init is logged and skipped.
                Branch branch = Branch.getInstance(getApplicationContext());
                if (branch != null) {
                    try {
                        Branch.sessionBuilder(this).withCallback((referringParams, error) -> {
                            if (error == null) {
                                if (referringParams != null)
                                    Log.d(TAG, referringParams.toString());
                            } else {
                                Log.i("BRANCH SDK", error.getMessage());
                            }
                        }).withData(getIntent().getData()).init();
                    } catch (NullPointerException e) {
                        Log.d("BRANCH", "Branch failed to init");
                    }
                }
                if (branch != null) {
                    try {
                        // The first referring hash is saved only when no referrer is stored yet,
                        // where an empty value or the text "null" counts as none. Example: a
                        // stored "null" is overwritten, and a stored hash is kept.
                        String isFirstParams = branch.getFirstReferringParams().optString("hash_user_id", "");
                        if (!isFirstParams.isEmpty()) {
                            if (CAPreferences.getString(CAPreference.REFERRER).isEmpty()
                                    || CAPreferences.getString(CAPreference.REFERRER).equalsIgnoreCase("null")) {
                                CAPreferences.setString(CAPreference.REFERRER, isFirstParams);
                                Log.d(TAG, "Referrer: " + isFirstParams);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // startService throws IllegalStateException when the app may not start services from
            // its current state. The failure is ignored, and the token check is skipped this time.
            try {
                startService(new Intent(this, FirebaseTokenUpdateCheckService.class));
            } catch (IllegalStateException e) {

            }

            // When an earlier token sync failed, the registration is sent again with the active
            // user's FCM id.
            MessagingApp.messagingApp.mExecutor.execute(() -> {
                if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.TOKEN_SYNC_FAILED)) {
                    final CUser cUser = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext()).getMyActiveUserInfo();
                    CFirebaseMessagingService.sendRegistrationToServer(cUser.getFCMID(), cUser);
                }
            });
        }, 3000);

        // Loads the PDU loader and thumbnail managers on the executor 1000 ms after start, so they
        // are ready before a conversation needs them.
        new Handler().postDelayed(() -> {
            MessagingApp.messagingApp.mExecutor.execute(() -> {
                ((MessagingApp) MessagingApp.getApplication()).getPduLoaderManager();
                ((MessagingApp) MessagingApp.getApplication()).getThumbnailManager();
            });
        }, 1000);
    }

    private void checkColorPrediction() {
        if (CAPreferences.getBoolean(CAPreference.HAS_BEEN_COLOR_PREDICTED)) {
            if (!CAPreferences.getBoolean(CAPreference.COLOR_PREDICTION_SEEN)) {

                String AIColorPredicted = CAPreferences.getString(CAPreference.AI_COLOR_PREDICTED);
                // The colour dialog opens only once a colour has been predicted and not yet seen,
                // and only while the activity is alive.
                if (!isDestroyed() && !isFinishing()) {
                    ThemeManager.showColorPredictedPickerDialog(this, Color.parseColor(AIColorPredicted));
                }
            }
        }
    }

    private void displayWaitingNotifications() {
        ((MessagingApp) MessagingApp.getApplication()).mExecutor.execute(() -> {
            try {
                // Notifications are read on the executor thread. Each dialog is built there, then
                // shown on the UI thread.
                List<MeiNotification> notifications = new ContactsDatabase(getApplicationContext()).getUnreadNotifications();
                for (MeiNotification notification : notifications) {
                    // An expiry of 0 means the notification never expires. Example: an expiry one
                    // second in the past is skipped, and that notification stays stored.
                    if (notification.getExpiry() != 0 && notification.getExpiry() <= System.currentTimeMillis()) {
                        continue;
                    }


                    CADialog dialog = new CADialog();
                    dialog.setContext(this);
                    String title;
                    // Without a title, type 200 gets a fixed thanks text and every other type gets
                    // the mei_messaging string.
                    if (notification.getTitle() == null) {
                        if (notification.getType() == 200) {
                            title = "Thanks for the feedback!";
                        } else if (notification.getType() == 209)
                            title = getString(R.string.mei_messaging);
                        else
                            title = getString(R.string.mei_messaging);
                    } else {
                        title = notification.getTitle();
                    }
                    dialog.setTitle(title);
                    dialog.setMessage(Html.fromHtml(notification.getBody()));


                    // Type 213 gets approve and reject buttons. Both parse the notification's data
                    // as an integer poll id and call changeFollowDiscussionStatus.
                    if (notification.getType() == 213) {
                        dialog.setPositiveButton(getString(R.string.approve_chat_request), view -> {
                            runOnUiThread(() -> {
                                PollDiscussionsItem item = new PollDiscussionsItem();
                                item.setParticipationType("recipient");
                                item.setPollId(Integer.parseInt(notification.getData()));
                                WebService.changeFollowDiscussionStatus(item, "approve", new OptPollingResponseListener() {
                                    @Override
                                    public void onSuccess(String results) {
                                        // A sticky RefreshNeededEvent is posted on success, so a
                                        // subscriber that registers later still receives it.
                                        EventBus.getDefault().postSticky(new RefreshNeededEvent());
                                    }

                                    @Override
                                    public void onFailure(String reason) {
                                        Console.toastThemed(reason, true, 1);
                                    }
                                });
                            });
                        });

                        dialog.setNegativeButton(getString(R.string.reject_chat_request), view -> runOnUiThread(() -> {
                            PollDiscussionsItem item = new PollDiscussionsItem();
                            item.setParticipationType("recipient");
                            item.setPollId(Integer.parseInt(notification.getData()));
                            WebService.changeFollowDiscussionStatus(item, "reject", new OptPollingResponseListener() {
                                @Override
                                public void onSuccess(String results) {
                                    EventBus.getDefault().postSticky(new RefreshNeededEvent());
                                }

                                @Override
                                public void onFailure(String reason) {
                                    Console.toastThemed(reason, true, 1);
                                }
                            });
                        }));
                    }


                    // Types 214 to 217 get a button that opens the follow tab, and any other type
                    // gets a plain OK button.
                    if (notification.getType() == 214 || notification.getType() == 215 || notification.getType() == 216 || notification.getType() == 217) {
                        dialog.setPositiveButton(getString(R.string.go_to_poll_tab), view -> {
                            runOnUiThread(() -> {
                                if (slidingTabsFragment != null)
                                    slidingTabsFragment.clickOnFollowTab();
                            });
                        });
                    } else {
                        dialog.setNeutralButton(getString(R.string.okay), null);
                    }

                    // Each notification is removed from the database once its dialog is shown. If
                    // the activity is finishing, the notification stays stored for a later resume.
                    runOnUiThread(() -> {
                        if (!isDestroyed() && !isFinishing()) {
                            ContactsDatabase db = new ContactsDatabase(getApplicationContext());
                            dialog.show();
                            // Each dialog opens and closes its own ContactsDatabase for the
                            // removal.
                            db.removeNotification(notification);
                            db.close();
                        }
                    });
                }
            } catch (SQLiteDatabaseLockedException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    private void displayPollModerationResults() {
        AsyncTask.execute(() -> {
            // Runs on the AsyncTask executor. Each stored moderation result gets its own dialog,
            // shown on the UI thread.
            ArrayList<PollModerateResults> allPollsModerated = PollsDBHelper.getInstance(MainActivity.this).getAllPollsModeratedArrayList();
            if (allPollsModerated != null && allPollsModerated.size() > 0) {
                for (PollModerateResults pollModerateResults : allPollsModerated) {
                    final CADialog dialog = new CADialog();
                    dialog.setContext(MainActivity.this);
                    dialog.setTitle(R.string.poll_results);
                    String status = pollModerateResults.getStatus();
                    String question = pollModerateResults.getTitle();
                    String bidType = pollModerateResults.getBidType();
                    String rejectionReason = pollModerateResults.getRejectionReason();
                    boolean isWinnerSelected = pollModerateResults.isWinnerSelected();
                    String stringTemplate = "";

                    // The status picks the summary template, compared without case. An unknown
                    // status leaves the template empty, so the message is empty too.
                    if (status.equalsIgnoreCase("Opened")) {
                        stringTemplate = getString(R.string.poll_results_summary_approved);
                    } else if (status.equalsIgnoreCase("Rejected")) {
                        stringTemplate = getString(R.string.poll_results_summary_rejected);
                    } else if (status.equalsIgnoreCase("Closed")) {
                        stringTemplate = getString(R.string.poll_results_summary_closed);
                    } else if (status.equalsIgnoreCase("OpenedSMS")) {
                        stringTemplate = getString(R.string.poll_results_summary_sms_approved);
                    }
                    String result = "";
                    // A rejected poll is described by whether the title and the reason are
                    // present. Example: a title with an empty reason uses the text without a
                    // reason but with the title.
                    if (status.equalsIgnoreCase("Rejected") && question.isEmpty() && rejectionReason.isEmpty()) {
                        result = getString(R.string.poll_results_summary_rejected_no_title);
                    } else if (status.equalsIgnoreCase("Rejected") && question.isEmpty() && !rejectionReason.isEmpty()) {
                        result = String.format(getString(R.string.poll_results_summary_rejected_no_title_with_reason), rejectionReason);
                    } else if (status.equalsIgnoreCase("Rejected") && !question.isEmpty() && !rejectionReason.isEmpty()) {
                        result = String.format(getString(R.string.poll_results_summary_rejected_with_reason), question, rejectionReason);
                    } else if (status.equalsIgnoreCase("Rejected") && !question.isEmpty() && rejectionReason.isEmpty()) {
                        result = String.format(getString(R.string.poll_results_summary_rejected_without_reason_with_title), question);
                    } else {
                        result = String.format(stringTemplate, question);
                    }
                    // A closed winner-type poll with no winner selected gets a reminder line
                    // added.
                    if (status.equalsIgnoreCase("Closed") && bidType != null && bidType.equalsIgnoreCase("winner") && !isWinnerSelected) {
                        result += "\n" + getString(R.string.select_winner_reminder_notification);
                    }

                    dialog.setMessage(result);

                    // Closed polls get a "see results" button that opens PollListingActivity.
                    // Every other status gets OK.
                    dialog.setPositiveButton(status.equalsIgnoreCase("Closed") ? getString(R.string.see_results) : getString(R.string.ok), view -> {
                        // if "Closed" open the poll listing
                        if (status.equalsIgnoreCase("Closed")) {
                            startActivity(new Intent(this, PollListingActivity.class));
                        }

                        // delete the stored result row
                        PollsDBHelper.getInstance(MainActivity.this).removePollModeratedResults(pollModerateResults.getPollId());
                        // The stored row is removed only when the button is pressed, so a dialog
                        // dismissed another way shows again on the next resume.
                        updateTransactionBalance("");
                    });

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!isDestroyed() && !isFinishing()) {
                                dialog.show();
                            }
                        }
                    });
                }
            } else {
                // With no results stored, notification 5498 is dismissed.
                NotificationManager.dismiss(this, 5498);
            }

        });
    }


    public static Intent createAddContactIntent(String address) {

        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        // Email addresses fill the email field. Anything else is added as a mobile phone number.
        if (SmsHelper.isEmailAddress(address)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
        } else {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }

        // Tells the system to clear this activity from the task when the task is reset.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        return intent;
    }

    public void onFeedBackSuccess(String message, String name, String personaltiyData, boolean isFriendsData, int userId, boolean isLocal) {
        Log.d(TAG, "onFeedBackSuccess: " + personaltiyData);
        // A friend's result opens PersonalityActivity with the friend's data, number, name and
        // user id. The user's own result opens it with uploadAgain set.
        if (isFriendsData) {
            Intent intent = new Intent(this, PersonalityActivity.class);
            intent.putExtra("isFriendsData", true);
            intent.putExtra("friendsData", personaltiyData);
            intent.putExtra("friendsNumber", message);
            intent.putExtra("friendsName", name);
            intent.putExtra("friendsUserId", userId);
            intent.putExtra("isLocal", isLocal);
            startActivityForResult(intent, Constants.PERSONALITY_REQUEST_CODE);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {

            Intent intent = new Intent(this, PersonalityActivity.class);
            intent.putExtra("myData", personaltiyData);
            intent.putExtra("uploadAgain", true);
            intent.putExtra("isLocal", isLocal);
            startActivityForResult(intent, Constants.PERSONALITY_REQUEST_CODE);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

    }

    public void onFeedBackFailed(String message, boolean status) {

        // An insufficient-credits message, matched as a substring of the localised text, also
        // opens the credits dialog with an ad loaded. The snackbar shows in every case.
        if (message.contains(getString(R.string.insufficient_mei_credits))) {
            InsufficientCreditsDialog dialog = new InsufficientCreditsDialog(this);
            dialog.loadAd();
            dialog.showInsufficientDialog();
        }
        Console.showSnackBar(this, message, 5, true, null, null);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK (-1) from personality, contact details or request code 36 refreshes the token
        // balance.
        if (requestCode == Constants.PERSONALITY_REQUEST_CODE || requestCode == Constants.CONTACT_DETAILS_REQUEST_CODE || requestCode == 36) {
            if (resultCode == -1) {
                showTokenBalance(true, false);
            }
        } else if (requestCode == Constants.LOGIN_REQUEST_CODE) {
            // After login, any missing permission is requested first. Otherwise the same one-time
            // setup used after a permission grant runs on the executor.
            if (!permission.hasAllPermissionsForApp(this)) {
                permission.requestAllPermission(this);
            } else {
                ((MessagingApp) MessagingApp.getApplication()).mExecutor.execute(new Runnable() {
                    public void run() {
                        try {
                            Looper.prepare();
                        } catch (Exception e) {
                            ;
                        }
                        if (!Contact.isInitialized()) {
                            Contact.init(getApplicationContext());
                            Log.d(TAG, "Contact.init");
                        }

                        if (DraftCache.getInstance() == null) {
                            DraftCache.init(getApplicationContext());
                        }
                        if (!Conversation.isInitialized()) {
                            Conversation.init(getApplicationContext());
                        }

                        if (!NotificationManager.isInitialized()) {
                            NotificationManager.init(getApplicationContext());
                        }

                        UpdateUtil.app_launched(MainActivity.this);
                        try {
                            Looper.loop();
                        } catch (Exception e) {
                            ;
                        }
                    }
                });
                // The fragment is rebuilt and the intent handled again, so the inbox reflects the
                // logged-in state.
                reloadViewFragment();
                onNewIntent(getIntent());
                InitializerHelper.cancelNotificationReadContacts(this);
                InitializerHelper.cancelNotificationReadPhoneState(this);
                InitializerHelper.cancelNotificationReadSms(this);
            }
        } else if (requestCode == 2354) {
            // Request code 2354 covers both AskDefaultActivity and the system default-SMS prompt.
            // Success runs the full setup. Cancellation only rebuilds the fragment and handles the
            // intent again.
            if (resultCode == android.app.Activity.RESULT_OK) {

                ((MessagingApp) MessagingApp.getApplication()).mExecutor.execute(() -> {
                    try {
                        Looper.prepare();
                    } catch (Exception e) {
                        ;
                    }

                    if (!Contact.isInitialized()) {
                        Contact.init(getApplicationContext());
                        Log.d(TAG, "Contact.init");
                    }
                    if (DraftCache.getInstance() == null) {
                        DraftCache.init(getApplicationContext());
                    }
                    if (!Conversation.isInitialized()) {
                        Conversation.init(getApplicationContext());
                    }

                    if (!NotificationManager.isInitialized()) {
                        NotificationManager.init(getApplicationContext());
                    }

                    UpdateUtil.app_launched(MainActivity.this);
                    try {
                        Looper.loop();
                    } catch (Exception e) {
                        ;
                    }
                });
                reloadViewFragment();
                onNewIntent(getIntent());
                InitializerHelper.cancelNotificationReadContacts(this);
                InitializerHelper.cancelNotificationReadPhoneState(this);
                InitializerHelper.cancelNotificationReadSms(this);

            } else if (resultCode == android.app.Activity.RESULT_CANCELED) {
                reloadViewFragment();
                onNewIntent(getIntent());
            }

        } else if (requestCode == Constants.LOGIN_REQUEST_CODE_FROM_STREAM) {
            // Only sets the flag. The stream tab opens the next time a fragment is placed and its
            // 1000 ms step runs.
            shouldOpenStream = true;
        }
    }


    public void askDefaultSMS() {
        // Anchored to the toolbar title for 5 seconds. The action starts the system default-SMS
        // flow.
        Snackbar snackbar = Snackbar.make(title, R.string.default_info_general, (int) TimeUnit.SECONDS.toMillis(5));
        snackbar.setAction(getString(R.string.set_default), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setDefaultSmsApp();
            }
        });
        snackbar.show();
    }

    public void setDefaultSmsApp() {
        // From Android Q, the SMS role is requested through RoleManager, and only when the role is
        // available and not yet held. Older versions use ACTION_CHANGE_DEFAULT with this package
        // name. Both use request code 2354.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    Log.d(TAG, "role");
                } else {
                    Intent setSmsAppIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                    startActivityForResult(setSmsAppIntent, 2354);
                }
            }
        } else {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
            startActivityForResult(intent, 2354);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPersonalityFinished() {
        ballView.startAnimation(viewOut);
    }

    private void launchWelcomeActivity() {
        // Skipped once WELCOME_SEEN is set, and while a WelcomeActivity is already running.
        if (!CAPreferences.getBoolean(CAPreference.WELCOME_SEEN)) {
            if (!WelcomeActivity.isRunning) {
                startActivityForResult(new Intent(MainActivity.this, WelcomeActivity.class), 31415);
            }
        }
    }

    public void runPersonality() {
        // Starts both ball line animations before asking the fragment for the user's personality.
        // They are faded out later through onPersonalityFinished.
        if (isAbleToGetAI(true)) {
            ballView.startLine1Animation();
            ballView.startLine2Animation();
            slidingTabsFragment.showMyPersonality();
        }
    }

    public void showMeiMessagesForContact(String contact, String formattedNumber) {
        if (isAbleToGetAI(true)) {
            if (areMeiMessagesAvailableForContact(contact)) {
                // Opens the contact's thread, creating one from the formatted number if needed.
                // Without stored messages, a snackbar is shown instead.
                MessageListActivity.launchLegacy(this, Utils.getOrCreateThreadId(MainActivity.this, formattedNumber), -1, null, true, null, false, false, -1, "");
            } else {
                Snackbar.make(ballView, getString(R.string.no_mei_messages), (int) TimeUnit.SECONDS.toMillis(5)).show();
            }
        }
    }

    public boolean areMeiMessagesAvailableForContact(String contact) {
        // Messages may be stored under the raw contact or under its hash, so both lists are
        // combined. Example: 2 raw and 1 hashed give 3, which returns true.
        ArrayList<MeiMessage> meiMessages = MeiMessagesDBHelper.getInstance(this).getEligibleMeiMessagesArrayList(contact);
        ArrayList<MeiMessage> meiMessagesClassic = MeiMessagesDBHelper.getInstance(this).getEligibleMeiMessagesArrayList(EncryptUtils.hashThis(contact));
        if (meiMessages != null && meiMessages.size() > 0) {
            if (meiMessagesClassic != null && meiMessagesClassic.size() > 0) {
                meiMessages.addAll(meiMessagesClassic);
            }
        } else if (meiMessagesClassic != null && meiMessagesClassic.size() > 0) {
            meiMessages = meiMessagesClassic;
        }
        int size = meiMessages != null ? meiMessages.size() : 0;

        return size > 0;
    }

    public void requestMeiAlertOnContact(final String mContactPhone) {
        // The subscriber flag is read once at the start and decides whether charges and balance
        // updates happen.
        final boolean isSubscriber = CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER);
        if (QuickCommonAPIs.isConnected(this)) {
            // When stored messages exist, the thread opens at once, and non-subscribers are
            // charged without waiting for the charge result.
            if (areDelayedMeiMessagesForContact(mContactPhone)) {
                if (!isSubscriber) {
                    UploadUtil.chargeForMeiAlert(new TheoreticalResponseListener() {
                        @Override
                        public void onSuccess(final String message) {
                            updateTransactionBalance("Request Mei Alerts");
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            updateTransactionBalance("Request Mei Alerts");
                        }

                        @Override
                        public void onFailure(final String error_message) {

                        }
                    });
                }
                MessageListActivity.launchLegacy(this, Utils.getOrCreateThreadId(MainActivity.this, mContactPhone), -1, null, true, null, false, false, -1, "");
            } else {
                // Only one personality call or message request runs at a time. A running one gets
                // a snackbar instead of a new request.
                if (WebService.isPersonalityCallRunning) {
                    Snackbar.make(title, R.string.personality_call_already_running, (int) TimeUnit.SECONDS.toMillis(5)).show();
                } else if (UploadUtil.requestMeiMessageRunning) {
                    Snackbar.make(title, R.string.request_mm_call_already_running, (int) TimeUnit.SECONDS.toMillis(5)).show();
                } else {
                    ballView.startLine1Animation();
                    ballView.startLine2Animation();
                    try {
                        // Subscribers fetch directly. Non-subscribers force a user upload first
                        // and fetch once the upload succeeds or fails.
                        if (isSubscriber) {
                            requestMeiAlertsForContact(true, mContactPhone);
                        } else {
                            WebService.forceUserUpload(new IAPIResponseListener() {
                                @Override
                                public void onSuccess(String response, List<String> permissionRequested) {
                                    try {
                                        requestMeiAlertsForContact(false, mContactPhone);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        requestMeiAlertsForContact(false, mContactPhone);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(final String error_message) {
                                    try {
                                        requestMeiAlertsForContact(false, mContactPhone);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onProgress(long percentage, long speed) {

                                }
                            });
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Without a connection, nothing is charged or fetched.
            Snackbar.make(ballView, getString(R.string.error_not_internet), (int) TimeUnit.SECONDS.toMillis(5)).show();
        }
    }

    private void requestMeiAlertsForContact(boolean isSubscriber, String mContactPhone) throws UnsupportedEncodingException {
        final boolean finalIsSubscriber = isSubscriber;
        // The response counts new messages. 0 shows a snackbar, and any other number charges
        // non-subscribers and opens the contact's thread.
        UploadUtil.fetchMEIMessageStatsAsync(this, mContactPhone, false, true, new IAPIResponseListener() {
            @Override
            public void onSuccess(String response, List<String> permissionsRequested) {
                onPersonalityFinished();
                if (!finalIsSubscriber) {
                    updateTransactionBalance("Request Mei Alerts Contact Level");
                }
            }

            @Override
            public void onSuccess(final String response) {
                onPersonalityFinished();

                if (Integer.parseInt(response) == 0) {
                    Snackbar.make(title, R.string.no_mei_messages_to_show, (int) TimeUnit.SECONDS.toMillis(5)).show();
                } else {
                    if (!finalIsSubscriber) {
                        // The balance update runs on the UI thread here.
                        runOnUiThread(() -> updateTransactionBalance("Request Mei Alerts Contact Level"));
                    }
                    long threadId = Utils.getOrCreateThreadId(MainActivity.this, mContactPhone);
                    MessageListActivity.launchLegacy(MainActivity.this, threadId, -1, null, true, null, false, false, -1, "");
                }
            }

            @Override
            public void onFailure(final String error_message) {
                onPersonalityFinished();
            }

            @Override
            public void onProgress(long percentage, long speed) {

            }
        });
    }

    public boolean areDelayedMeiMessagesForContact(String mContactPhone) {

        // A null phone returns false with no lookup.
        if (mContactPhone != null) {
            ArrayList<MeiMessage> meiMessages = MeiMessagesDBHelper.getInstance(this).getEligibleMeiMessagesArrayList(mContactPhone);
            ArrayList<MeiMessage> meiMessagesClassic = MeiMessagesDBHelper.getInstance(this).getEligibleMeiMessagesArrayList(EncryptUtils.hashThis(mContactPhone));
            if (meiMessages != null && meiMessages.size() > 0) {
                if (meiMessagesClassic != null && meiMessagesClassic.size() > 0) {
                    meiMessages.addAll(meiMessagesClassic);
                }
            } else if (meiMessagesClassic != null && meiMessagesClassic.size() > 0) {
                meiMessages = meiMessagesClassic;
            }
            // size counts the raw and hashed lists combined when both have entries, or the hashed
            // list alone, and sizeClassic counts only the hashed list.
            int size = meiMessages != null ? meiMessages.size() : 0;
            int sizeClassic = meiMessagesClassic != null ? meiMessagesClassic.size() : 0;
            // Returns true when the one-day-delayed raw list is longer than the eligible count.
            // Example: 4 delayed against 2 raw plus 1 hashed eligible gives 4 > 3, so true.
            ArrayList<MeiMessage> oneDayOldMeiMessages = MeiMessagesDBHelper.getInstance(this).getOneDelayedMeiMessagesArrayList(mContactPhone);

            if (oneDayOldMeiMessages != null) {
                if (oneDayOldMeiMessages.size() > size) {
                    return true;
                }
            } else {
                // From classic messages
                ArrayList<MeiMessage> oneDayOldMeiMessagesClassic = MeiMessagesDBHelper.getInstance(this).getOneDelayedMeiMessagesArrayList(EncryptUtils.hashThis(mContactPhone));
                // Only when the raw delayed list is null, the hashed delayed list is compared with
                // the hashed eligible count.
                if (oneDayOldMeiMessagesClassic != null) {
                    if (oneDayOldMeiMessagesClassic.size() > sizeClassic) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void requestMeiAlerts() {
        final boolean isSubscriber = CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER);
        if (isAbleToGetAI(true)) {
            if (QuickCommonAPIs.isConnected(this)) {
                // Delayed messages already stored for the user are shown at once, and
                // non-subscribers are charged without waiting for the result.
                if (slidingTabsFragment.meiAlertView != null && slidingTabsFragment.meiAlertView.areDelayedMeiMessages()) {
                    if (!isSubscriber) {
                        UploadUtil.chargeForMeiAlert(new TheoreticalResponseListener() {
                            @Override
                            public void onSuccess(final String message) {
                                updateTransactionBalance("Request Mei Alerts");
                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                updateTransactionBalance("Request Mei Alerts");
                            }

                            @Override
                            public void onFailure(final String error_message) {

                            }
                        });
                    }
                    slidingTabsFragment.setMeiAlertForUser();
                } else {
                    if (WebService.isPersonalityCallRunning) {
                        Snackbar.make(title, R.string.personality_call_already_running, (int) TimeUnit.SECONDS.toMillis(5)).show();
                    } else if (UploadUtil.requestMeiMessageRunning) {
                        Snackbar.make(title, R.string.request_mm_call_already_running, (int) TimeUnit.SECONDS.toMillis(5)).show();
                    } else {
                        // The ball animates until onPersonalityFinished. An encoding failure here
                        // ends the animation right away.
                        ballView.startLine1Animation();
                        ballView.startLine2Animation();
                        try {
                            if (isSubscriber) {
                                requestMeiAlertsForUser(true);
                            } else {
                                // Non-subscribers upload first, and the user-level fetch runs
                                // after the upload whatever its outcome.
                                WebService.forceUserUpload(new IAPIResponseListener() {
                                    @Override
                                    public void onSuccess(String response, List<String> permissionsRequested) {
                                        try {
                                            requestMeiAlertsForUser(false);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onSuccess(String response) {
                                        try {
                                            requestMeiAlertsForUser(false);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(final String error_message) {
                                        try {
                                            requestMeiAlertsForUser(false);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onProgress(long percentage, long speed) {

                                    }
                                });
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            onPersonalityFinished();
                        }
                    }
                }
            } else {
                Snackbar.make(ballView, getString(R.string.error_not_internet), (int) TimeUnit.SECONDS.toMillis(5)).show();
            }
        }
    }

    private void requestMeiAlertsForUser(boolean isSubscriber) throws UnsupportedEncodingException {
        final boolean finalIsSubscriber = isSubscriber;
        // A numeric response gives the new message count. Text that does not parse as a number is
        // shown as the snackbar message.
        UploadUtil.fetchMEIMessageUserLevelStats(this, true, new IAPIResponseListener() {
            @Override
            public void onSuccess(String response, List<String> permissionsRequested) {
                onPersonalityFinished();
                if (!finalIsSubscriber) {
                    updateTransactionBalance("Request Mei Alerts User Level");
                }
            }

            @Override
            public void onSuccess(final String response) {
                onPersonalityFinished();

                try {
                    // Example: "0" shows the no-messages snackbar, "3" charges non-subscribers,
                    // and "limit reached" is caught and shown as it is.
                    if (Integer.parseInt(response) == 0) {
                        Snackbar.make(title, R.string.no_mei_messages_to_show, (int) TimeUnit.SECONDS.toMillis(5)).show();
                    } else {
                        if (!finalIsSubscriber) {
                            updateTransactionBalance("Request Mei Alerts User Level");
                        }
                    }
                } catch (NumberFormatException | ParseException pe) {
                    Snackbar.make(findViewById(android.R.id.content), response, (int) TimeUnit.SECONDS.toMillis(5)).show();
                }

            }

            @Override
            public void onFailure(final String error_message) {
                onPersonalityFinished();
            }

            @Override
            public void onProgress(long percentage, long speed) {

            }
        });
    }

    public boolean isAbleToGetAI(boolean showError) {
        // Getting Personality and Mei Messages without the opt in
        if (!CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
            // Three checks run in order: logged in, analytics features on, and whole database
            // uploaded once. The first to fail shows its snackbar and returns false. The login
            // snackbar shows even when showError is false.
            Snackbar snackbar = Snackbar.make(ballView, R.string.login_to_get_intelligence, (int) TimeUnit.SECONDS.toMillis(5));
            snackbar.setAction(getString(R.string.login), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    launchLoginActivity(true, false);
                }
            });
            snackbar.show();
            return false;
            // Getting Personality and Mei Messages without crushh account
        } else if (!CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {
            // Only this analytics check respects showError. Its action opens settings with the AI
            // entry highlighted.
            if (showError) {
                Snackbar snackbar = Snackbar.make(ballView, R.string.enable_crushh_analytic_feature, (int) TimeUnit.SECONDS.toMillis(5));
                snackbar.setAction(getString(R.string.go_settings), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        intent.putExtra("category", R.xml.settings_crushh);
                        intent.putExtra(SettingsFragment.ARG_POSITION_TO_HIGHLIGHT, SettingsFragment.HIGHLIGHT_JUST_AI);
                        startActivity(intent);
                    }
                });
                snackbar.show();
            }
            return false;
            // Getting Personality and Mei Messages without uploading of data
        } else if (!CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) {
            // data is already being uploaded
            boolean isUploading = pBarLayout != null && pBarLayout.getVisibility() == View.VISIBLE;
            // default sms app
            final boolean finalIsDefaultSMS = Utils.isDefaultSmsApp(this);
            // The message depends on whether an upload is in progress (shown by a visible
            // pBarLayout) and whether the app is the default SMS app. Example: not uploading and
            // default gives upload_was_canceled with an Upload action.
            Snackbar snackbar = Snackbar.make(ballView,
                    isUploading
                            ? R.string.upload_must_finish
                            : finalIsDefaultSMS
                            ? R.string.upload_was_canceled
                            : R.string.need_default_to_enable_ai

                    , (int) TimeUnit.SECONDS.toMillis(5));

            String snackbarCaption = isUploading
                    ? getString(R.string.got_it)
                    : getString(finalIsDefaultSMS
                    ? R.string.upload
                    : R.string.set_default);
            // The action does nothing during an upload. Otherwise it starts the upload on the
            // executor, or asks to become the default SMS app first.
            final boolean finalIsUploading = isUploading;

            snackbar.setAction(snackbarCaption, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!finalIsUploading) {
                        if (finalIsDefaultSMS) {
                            ((MessagingApp) MessagingApp.getApplication()).mExecutor.execute(() -> {
                                launchProgressUploadActivity();
                            });
                        } else {
                            setDefaultSmsApp();
                        }
                    }
                }
            });
            snackbar.show();

            return false;
        }

        return true;
    }

    public boolean isAbleToGetPolls() {
        // Polls need only login and the stream flag, not the AI checks.
        return CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM);
    }

    public void launchProgressUploadActivity() {
        // With analytics on, privacy acceptance comes first. Agreeing calls this method again,
        // which then reaches the upload branch.
        if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) &&
                !CAPreferences.getBoolean(CAPreference.PRIVACY_POLICY_ACCEPTED)) {
            showPrivacyPolicyConsent();
        } else {
            ContactsDatabase db = new ContactsDatabase(getApplicationContext());
            Permissions permission = new Permissions(this);
            // An upload starts only for a logged-in user with analytics on, no completed full
            // upload, the default-SMS role, an active user id and all messaging permissions. Any
            // one missing ends the call silently.
            if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                    && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
                    && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) == false
                    && Utils.isDefaultSmsApp(this)
                    && db.getMyActiveUserID() != -1
                    && permission.hasAllPermissionsForMessaging(this)) {
                new UploadUtil().setProgressListener(this);
                UploadUtil.startUpload(this);
            }
        }


    }

    private void showPrivacyPolicyConsent() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View consentView = inflater.inflate(R.layout.dialog_consent_checkbox, null, false);
        AppCompatCheckBox checkBox = consentView.findViewById(R.id.consent_checkbox);
        TextView customTextView = (CATextView) consentView.findViewById(R.id.consent_checkbox_text);
        customTextView.setMovementMethod(LinkMovementMethod.getInstance());
        customTextView.setLinksClickable(true);
        ConsentDialog consentDialog = new ConsentDialog();
        consentDialog.setContext(this);
        consentDialog.setTitle(R.string.in_app_privacy_policy_title);
        consentDialog.setMessage(Html.fromHtml(getString(R.string.in_app_privacy_policy_message)));
        consentDialog.setCustomView(consentView);
        consentDialog.setCancelable(false);
        consentDialog.setIcon(R.drawable.ic_privacy_01);
        consentDialog.setButtonsWithBackground(true);
        // The Agree button stays disabled until the checkbox is ticked. Unticking disables it
        // again.
        consentDialog.setEnabledPositive(false);
        consentDialog.setPositiveButton(R.string.agree,
                v -> {
                    CAPreferences.setBoolean(CAPreference.PRIVACY_POLICY_ACCEPTED, true);
                    launchProgressUploadActivity();
                });

        // Declining records the refusal and turns analytics off, so the next
        // launchProgressUploadActivity call skips the consent and the upload.
        consentDialog.setNegativeButton(R.string.decline,
                v -> {
                    CAPreferences.setBoolean(CAPreference.PRIVACY_POLICY_ACCEPTED, false);
                    CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, false);
                    Console.showSnackBar(this, getString(R.string.ai_disabled_successfully_you_can_always), 5, true, null, null);
                });
        // The checkbox tint uses the first colour that getTheBestBackgroundContrast returns for
        // the background and theme colours.
        checkBox.setSupportButtonTintList(ThemeManager.getPressedColorSelector(Color.parseColor((String) ColorUtils.getTheBestBackgroundContrast(ThemeManager.getColorString(ThemeManager.getBackgroundColor()),
                ThemeManager.getColorString(ThemeManager.getColor())).get(0))));
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                consentDialog.setEnabledPositive(true);
            } else {
                consentDialog.setEnabledPositive(false);
            }
        });
        // The dialog cannot be cancelled, so it closes only through Agree or Decline.
        consentDialog.show();
    }

}
