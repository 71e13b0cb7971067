package com.zenrilor.messaging.ui.slidingtab;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.crushh.events.MEIMessagesReceivedEvent;
import com.zenrilor.messaging.crushh.events.PollReceivedEvent;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.PersonalityResponseListener;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragment;
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragmentLegacy;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;
import com.zenrilor.messaging.ui.labels.onTabLongClickListener;
import com.zenrilor.messaging.ui.stream.ConversationListPagerAdapter;
import com.zenrilor.messaging.ui.stream.StreamListFragment;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.FolderTabLayout;
import com.zenrilor.messaging.ui.view.MeiAlertView;
import com.zenrilor.messaging.ui.view.PollView;
import com.zenrilor.personality.WebService;
import com.zenrilor.poll.fragments.PollDiscussionsListingFragment;
import com.zenrilor.poll.fragments.PollListingFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The inbox's tab host in MainActivity. It pages through the ConversationListPagerAdapter tabs
 * (the stream, one list per visible label or box, the polls) under the FolderTabLayout strip,
 * owns the compose button, and keeps the Mei alert and poll cards, which are inflated from their
 * stubs the first time they are needed.
 */
public class SlidingTabsFragment extends CAFragment implements MeiAlertView.IMeiAlertViewListener,
        PollView.IPollViewListener {

    public static final String TAG = SlidingTabsFragment.class.getSimpleName();

    /**
     * The live fragment, for screens outside MainActivity that changed the labels. Weak, so a
     * destroyed fragment is not kept alive.
     */
    private static WeakReference<SlidingTabsFragment> sInstance;

    // Bound by SlidingTabsFragment_ViewBinding, and null again after the view is destroyed.
    public ImageButton fab;
    public ViewStub meiAlertViewStub;
    public ViewStub pollViewStub;
    public View mRoot;
    public View tabContainer;
    /**
     * Hidden label that the poll card zooms in while it is swiped away.
     */
    public CATextView skipView;
    public ViewPager mViewPager;
    public FolderTabLayout mSlidingTabLayout;

    /**
     * Null until initMeiAlertViewStub has inflated the card.
     */
    public MeiAlertView meiAlertView;
    /**
     * Null until initPollViewStub has inflated the card.
     */
    public PollView pollView;

    private Unbinder mUnbinder;

    /**
     * Ids of the labels the current pager was built with, in tab order.
     */
    private List<Long> mLabelIds = new ArrayList<>();

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            SlidingTabsFragment.this.onPageSelected(position);
        }
    };

    /**
     * Null when no inbox is alive.
     */
    public static SlidingTabsFragment getInstance() {
        return sInstance != null ? sInstance.get() : null;
    }

    /**
     * Ads and the ad-free purchase both run through Google Play services, so they are offered only
     * where those services are available.
     */
    public static boolean supportsAds() {
        MessagingApp app = MessagingApp.getApplication();
        return app != null
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app) == ConnectionResult.SUCCESS;
    }

    /**
     * Premium means ad-free: bought, redeemed with credits, or subscribed.
     */
    public static boolean isPremium() {
        return CAPreferences.getBoolean(CAPreference.IS_CURRENT_ADS_FREE)
                || CAPreferences.getBoolean(CAPreference.IS_CURRENT_ADS_FREE_REDEEMED)
                || CAPreferences.getBoolean(CAPreference.IS_CURRENT_ADS_SUBSCRIBER);
    }

    public static boolean isNotPremium() {
        return !isPremium();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = new WeakReference<>(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sliding_tabs, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fab.setImageResource(R.drawable.ic_add);
        fab.setOnClickListener(v -> onFabClick());
        // Runs once now and again on every theme change.
        LiveViewManager.registerView(CAPreference.THEME, this, key -> applyThemeColors());
        mSlidingTabLayout.setOnTabLongClickListener(new onTabLongClickListener(mContext, labelId -> updateTabs()));

        resetViewPager();
        // The page in view at the start has no page change to tell it; posted before the pager is
        // attached, this runs once its first layout has added the pages.
        mViewPager.post(() -> onPageSelected(mViewPager.getCurrentItem()));

        // The inbox shows the ball (its taps lead to login, the cards and the arc menus) unless
        // the user hid it with the AI features.
        if (!CAPreferences.getBoolean(CAPreference.HIDE_MEI_PULSATING_BALL)) {
            showBallView();
        }

        // The cards are set up ahead of the first ball tap when their features are open to the
        // user, so the ball can show their counts from the start.
        boolean loggedIn = CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN);
        if (loggedIn && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
                && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) {
            initMeiAlertViewStub();
        }
        if (loggedIn && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)) {
            initPollViewStub();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Messages may have been read elsewhere while the inbox was away.
        if (mSlidingTabLayout != null) {
            mSlidingTabLayout.updateUnreadCount();
            mSlidingTabLayout.updateTabMuted();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (meiAlertView != null) {
            meiAlertView.destroy();
            meiAlertView = null;
        }
        if (pollView != null) {
            pollView.destroy();
            pollView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbound only now: the pages' lists, destroyed before this, still update the tab row.
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
        if (sInstance != null && sInstance.get() == this) {
            sInstance = null;
        }
    }

    private void applyThemeColors() {
        if (tabContainer == null) {
            return;
        }
        tabContainer.setBackgroundColor(ThemeManager.getColor());
        fab.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getColor()));
        fab.getDrawable().setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        skipView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
    }

    /**
     * While a conversation list is selecting, the button shows a tick and ends the selection;
     * otherwise it opens a new message.
     */
    private void onFabClick() {
        Fragment page = currentPage();
        if (page instanceof ConversationListFragment) {
            ConversationListFragment list = (ConversationListFragment) page;
            if (list.getAdapter() != null && list.getAdapter().isInMultiSelectMode()) {
                list.getAdapter().disableMultiSelectMode(true);
                return;
            }
        } else if (page instanceof ConversationListFragmentLegacy) {
            ConversationListFragmentLegacy list = (ConversationListFragmentLegacy) page;
            if (list.getInboxAdapterLegacy() != null && list.getInboxAdapterLegacy().isInMultiSelectMode()) {
                list.getInboxAdapterLegacy().disableMultiSelectMode(true);
                return;
            }
        }
        startActivity(new Intent(mContext, CreateMessageActivity.class));
    }

    /**
     * Builds the pager again from the current labels and preferences, for example after the
     * stream or polls were switched on or off. The tab in view stays selected when it still
     * exists.
     */
    public void resetViewPager() {
        if (mViewPager == null || !isAdded()) {
            return;
        }
        LinkedList<Label> labels = loadLabels();
        mLabelIds = labelIds(labels);
        int current = mViewPager.getCurrentItem();

        ConversationListPagerAdapter adapter = new ConversationListPagerAdapter(getChildFragmentManager(), labels);
        mViewPager.setAdapter(adapter);
        if (adapter.getCount() > 0) {
            mViewPager.setCurrentItem(Math.min(current, adapter.getCount() - 1), false);
        }
        mSlidingTabLayout.setViewPager(mViewPager, mPageListener);
        // The page in view may have changed kind, so its menu is built again.
        mContext.invalidateOptionsMenu();
    }

    /**
     * Called after labels were added, removed, hidden or renamed. A different set of labels
     * rebuilds the pager, once the caller is done; otherwise only the tab strip is read again.
     */
    public void updateTabs() {
        if (mViewPager == null || !isAdded()) {
            return;
        }
        if (!labelIds(loadLabels()).equals(mLabelIds)) {
            // Posted: the labels dialog that called may belong to a page the rebuild removes, and
            // it finishes its own work first.
            mViewPager.post(this::resetViewPager);
        } else {
            mSlidingTabLayout.setViewPager(mViewPager, mPageListener);
        }
    }

    /**
     * Redraws the lists after a preference that changes how conversations look, such as avatars
     * or snippet lines, changed.
     */
    public void invalidateView() {
        if (mViewPager == null || !isAdded()) {
            return;
        }
        ConversationListPagerAdapter adapter = pagerAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Fragment page = adapter.getItem(i);
                if (page == null || !page.isAdded()) {
                    continue;
                }
                if (page instanceof ConversationListFragment) {
                    ((ConversationListFragment) page).loadConversations();
                } else if (page instanceof ConversationListFragmentLegacy) {
                    ((ConversationListFragmentLegacy) page).initLoaderManager();
                }
            }
        }
        mSlidingTabLayout.updateUnreadCount();
        mSlidingTabLayout.updateTabMuted();
        mContext.invalidateOptionsMenu();
    }

    /**
     * Builds the toolbar menu of the page in view. A page that is not set up yet gets only the
     * inbox title.
     */
    public void inflateToolbar(Menu menu, MenuInflater inflater, MainActivity activity) {
        Fragment page = currentPage();
        if (page == null || !page.isAdded() || page.getView() == null) {
            activity.setTitle(R.string.Inbox);
            return;
        }
        if (page instanceof ConversationListFragment) {
            ((ConversationListFragment) page).inflateToolbar(menu, inflater, activity);
        } else if (page instanceof ConversationListFragmentLegacy) {
            ((ConversationListFragmentLegacy) page).inflateToolbar(menu, inflater, activity);
        } else if (page instanceof StreamListFragment) {
            ((StreamListFragment) page).inflateToolbar(menu, inflater, activity);
        } else if (page instanceof PollListingFragment) {
            ((PollListingFragment) page).inflateToolbar(menu, inflater, activity);
        } else if (page instanceof PollDiscussionsListingFragment) {
            activity.setTitle(getString(R.string.follow_discussions_tab_title));
        }
    }

    /**
     * Runs for every page the pager settles on; MainActivity also calls it for the stream page,
     * which may already be the one in view.
     */
    public void onPageSelected(int position) {
        if (fab != null) {
            // Shown on every page; the stream page hides it again while it is only previewed.
            fab.setVisibility(View.VISIBLE);
        }
        ConversationListPagerAdapter adapter = pagerAdapter();
        if (adapter != null && position >= 0 && position < adapter.getCount()) {
            Fragment page = adapter.getItem(position);
            if (page != null && page.isAdded()) {
                if (page instanceof StreamListFragment) {
                    ((StreamListFragment) page).onPageSelected();
                } else if (page instanceof ConversationListFragmentLegacy) {
                    ((ConversationListFragmentLegacy) page).onPageSelected();
                }
            }
        }
        if (isAdded()) {
            mContext.invalidateOptionsMenu();
        }
    }

    /**
     * Opens the follow-on discussions tab, when the user has it.
     */
    public void clickOnFollowTab() {
        showPageOf(PollDiscussionsListingFragment.class);
    }

    public void clickOnPollTab() {
        showPageOf(PollListingFragment.class);
    }

    public void clickOnStreamTab() {
        showPageOf(StreamListFragment.class);
    }

    private void showPageOf(Class<? extends Fragment> type) {
        ConversationListPagerAdapter adapter = pagerAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) {
                mViewPager.setCurrentItem(i, true);
                return;
            }
        }
    }

    /**
     * Inflates the Mei alert card; callers do this once, while the stub is still in the layout.
     * The alerts are the user's own, kept under the account's phone number.
     */
    public void initMeiAlertViewStub() {
        View alertLayout = meiAlertViewStub.inflate();
        meiAlertView = new MeiAlertView(mContext, alertLayout,
                CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), this);
    }

    /**
     * Inflates the poll card and asks the server for a poll to answer; callers do this once, while
     * the stub is still in the layout.
     */
    public void initPollViewStub() {
        View pollLayout = pollViewStub.inflate();
        pollView = new PollView(mContext, pollLayout, this, this);
        UploadUtil.fetchPoll(mContext);
    }

    /**
     * Shows the alert card, hiding the poll card first, or hides it when it is already showing.
     */
    public void showOrHideMeiAlertView() {
        if (meiAlertView == null) {
            return;
        }
        if (meiAlertView.isVisible()) {
            meiAlertView.showMeiAlertView(false);
        } else {
            hidePollCard();
            meiAlertView.showMeiAlertView(true);
        }
    }

    /**
     * Shows the poll card, hiding the alert card first, or hides it when it is already showing.
     */
    public void showOrHidePollView() {
        if (pollView == null) {
            return;
        }
        if (pollView.isVisible()) {
            pollView.showPollView(false);
        } else {
            hideAlertCard();
            pollView.showPollView(true);
        }
    }

    /**
     * Shows the user's alerts after the held-back ones were paid for: the alerts are read again,
     * now with those, and the card opens.
     */
    public void setMeiAlertForUser() {
        if (meiAlertView == null) {
            if (meiAlertViewStub == null || meiAlertViewStub.getParent() == null) {
                return;
            }
            initMeiAlertViewStub();
        }
        hidePollCard();
        meiAlertView.setNextAlert();
        meiAlertView.showMeiAlertView(true);
    }

    /**
     * Opens the user's own personality in MainActivity: from the stored copy when there is one,
     * otherwise fetched from the server.
     */
    public void showMyPersonality() {
        if (!(mContext instanceof MainActivity)) {
            return;
        }
        final MainActivity activity = (MainActivity) mContext;
        String stored = CAPreferences.getString(CAPreference.PERSONALITY_DATA);
        // "{}" is what the preference holds while no personality was fetched yet.
        if ("{}".equalsIgnoreCase(stored)) {
            WebService.getMyProfile(mContext, true, new PersonalityResponseListener() {
                @Override
                public void onSuccess(String jsonAsAString) {
                    if (isAdded()) {
                        activity.onFeedBackSuccess("", "", jsonAsAString, false, 0, false);
                    }
                }

                @Override
                public void onSuccess(String jsonAsAString, int userId) {
                    // The user's own profile carries no friend id, so both forms end alike.
                    onSuccess(jsonAsAString);
                }

                @Override
                public void onFailure(String error) {
                    if (isAdded()) {
                        activity.onFeedBackFailed(error, false);
                    }
                }
            });
        } else {
            activity.onFeedBackSuccess("", "", stored, false, 0, true);
            // No request ran, so nothing else will stop the ball's lines.
            activity.onPersonalityFinished();
        }
    }

    /**
     * MeiAlertView does not listen for new alerts itself; they are passed on while the inbox is
     * started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeiMessagesReceived(MEIMessagesReceivedEvent event) {
        if (meiAlertView != null) {
            meiAlertView.onMeiMessageReceived(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPollReceived(PollReceivedEvent event) {
        if (pollView != null) {
            pollView.onPollReceived(event);
        }
    }

    // ---- MeiAlertView.IMeiAlertViewListener and PollView.IPollViewListener ----

    @Override
    public boolean isViewAlive() {
        return isAdded() && getView() != null && !mContext.isFinishing();
    }

    @Override
    public void onShowMeiAlertEvent(String mContactId, int count) {
        refreshBallCount();
    }

    @Override
    public void onMeiAlertRespond() {
        refreshBallCount();
    }

    /**
     * The last alert was answered: the card closes.
     */
    @Override
    public void onPostNextAlert(String mContactId) {
        hideAlertCard();
        refreshBallCount();
    }

    @Override
    public void onShowPollAlert() {
        refreshBallCount();
    }

    /**
     * A swipe that skipped the question may have left the skip label zoomed in.
     */
    @Override
    public void onQuestionAnswered() {
        if (skipView != null) {
            skipView.setVisibility(View.GONE);
        }
    }

    /**
     * Answering pays credits, so the balance is read again and shown as updated.
     */
    @Override
    public void onPollAnswered() {
        showTokenBalance(true, true);
    }

    /**
     * No poll is left: the card closes.
     */
    @Override
    public void onPostNextPoll() {
        hidePollCard();
        refreshBallCount();
    }

    /**
     * The poll on the card has no question left to show: the card closes.
     */
    @Override
    public void onPostNextQuestion() {
        hidePollCard();
        refreshBallCount();
    }

    // ---- helpers ----

    /**
     * The ball shows how many alerts and polls wait, or nothing when none do.
     */
    private void refreshBallCount() {
        if (!isAdded()) {
            return;
        }
        int waiting = (meiAlertView != null ? meiAlertView.getUnreadMeiMessagesCount() : 0)
                + (pollView != null ? pollView.getUnreadPollCount() : 0);
        if (waiting > 0) {
            setTextBallView(String.valueOf(waiting));
        } else {
            clearTextBallView();
        }
    }

    private void hideAlertCard() {
        if (meiAlertView != null && meiAlertView.isVisible()) {
            meiAlertView.showMeiAlertView(false);
        }
    }

    private void hidePollCard() {
        if (pollView != null && pollView.isVisible()) {
            pollView.showPollView(false);
        }
    }

    private LinkedList<Label> loadLabels() {
        return new LinkedList<>(Arrays.asList(new ContactsDatabase(mContext).getLabelIDs()));
    }

    private static List<Long> labelIds(List<Label> labels) {
        List<Long> ids = new ArrayList<>(labels.size());
        for (Label label : labels) {
            ids.add(label.getLabelId());
        }
        return ids;
    }

    private ConversationListPagerAdapter pagerAdapter() {
        if (mViewPager == null) {
            return null;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter instanceof ConversationListPagerAdapter ? (ConversationListPagerAdapter) adapter : null;
    }

    private Fragment currentPage() {
        ConversationListPagerAdapter adapter = pagerAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return null;
        }
        int position = mViewPager.getCurrentItem();
        return position < adapter.getCount() ? adapter.getItem(position) : null;
    }
}
