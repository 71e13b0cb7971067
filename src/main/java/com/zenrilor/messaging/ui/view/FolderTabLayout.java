package com.zenrilor.messaging.ui.view;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragment;
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragmentLegacy;
import com.zenrilor.messaging.ui.stream.ConversationListPagerAdapter;
import com.zenrilor.messaging.ui.stream.StreamListFragment;
import com.zenrilor.poll.fragments.PollDiscussionsListingFragment;
import com.zenrilor.poll.fragments.PollListingFragment;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder-style tab strip over the inbox pager. Each page of the pager gets a tab: the stream, one
 * per visible label or box, the polls and the follow-on discussions. A label or box tab shows how
 * many of its conversations are unread and whether its notifications are muted, and a plain label
 * tab takes a dragged conversation and files it under that label. The selected tab takes the
 * background colour, so it reads as the folder opened below it. With no adapter on the pager (the
 * welcome demo) the strip shows the visible labels alone.
 */
public class FolderTabLayout extends HorizontalScrollView {

    /**
     * Box numbers as seeded in thread_labels: 0 chats, 1 groups, 2 unnamed, 3 blocked, 4 all,
     * 5 unread.
     */
    public static final long BLOCKED_FOLDER_BOX = 3L;
    public static final long ALL_TAB_FOLDER_BOX = 4L;
    public static final long UNREAD_TAB_FOLDER_BOX = 5L;

    private static final int KIND_STREAM = 0;
    private static final int KIND_LABEL = 1;
    private static final int KIND_POLLS = 2;
    private static final int KIND_DISCUSSIONS = 3;

    /**
     * The system's thread table; its read column is 0 while a thread holds unread messages.
     */
    private static final Uri THREADS_URI = Uri.parse("content://mms-sms/conversations?simple=true");

    /**
     * The ClipData label the conversation lists give a dragged conversation; its first item holds
     * the thread id as text.
     */
    private static final String DRAG_LABEL_THREAD = "thread";

    private static final long CIRCULAR_PULSE_MS = 1500;

    private final LinearLayout mTabStrip;
    private final List<Tab> mTabs = new ArrayList<>();
    private final Paint mCircularPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ViewPager.OnPageChangeListener mPageWatcher = new PageWatcher();

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private View.OnLongClickListener mTabLongClickListener;
    private int mSelected;

    /**
     * Set while the stream tab should pulse; the animator itself stops on detach and resumes on
     * attach.
     */
    private boolean mCircularWanted;
    private ValueAnimator mCircularAnimator;
    private float mCircularProgress;

    /**
     * Bumped on every rebuild, so counts worked out for an older set of tabs are dropped.
     */
    private int mGeneration;

    public FolderTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // The pulse of the stream tab is drawn over the children.
        setWillNotDraw(false);
        mTabStrip = new LinearLayout(context);
        mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
        mTabStrip.setGravity(Gravity.BOTTOM);
        addView(mTabStrip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCircularPaint.setStyle(Paint.Style.FILL);

        LiveViewManager.registerView(CAPreference.THEME, this, key -> applyColors());
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> applyColors());
    }

    /**
     * Builds one tab per page of viewPager and follows its page changes. listener, when not null,
     * hears every page change the strip sees. Calling it again rebuilds the tabs, for example after
     * the labels changed.
     */
    public void setViewPager(ViewPager viewPager, ViewPager.OnPageChangeListener listener) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageWatcher);
        }
        mViewPager = viewPager;
        mListener = listener;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageWatcher);
        }
        populateTabs();
    }

    /**
     * Heard on a long press of any tab; set before setViewPager builds the tabs.
     */
    public void setOnTabLongClickListener(View.OnLongClickListener listener) {
        mTabLongClickListener = listener;
    }

    /**
     * Recounts the unread conversations of every label and box tab. The counting runs off the
     * main thread and the badges change when it is done.
     */
    public void updateUnreadCount() {
        final int generation = mGeneration;
        final List<Tab> tabs = new ArrayList<>(mTabs);
        final Context context = getContext().getApplicationContext();
        MessagingApp.getApplication().mExecutor.execute(() -> {
            final int[] counts = new int[tabs.size()];
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                ContactsDatabase db = new ContactsDatabase(context);
                for (int i = 0; i < tabs.size(); i++) {
                    counts[i] = countUnread(context, db, tabs.get(i));
                }
            }
            post(() -> {
                if (generation != mGeneration) {
                    return;
                }
                for (int i = 0; i < tabs.size(); i++) {
                    tabs.get(i).unread = counts[i];
                    bindBadge(tabs.get(i));
                }
            });
        });
    }

    /**
     * Shows the muted mark on each label and box tab whose notifications are switched off.
     */
    public void updateTabMuted() {
        final int generation = mGeneration;
        final List<Tab> tabs = new ArrayList<>(mTabs);
        final Context context = getContext().getApplicationContext();
        MessagingApp.getApplication().mExecutor.execute(() -> {
            final boolean[] muted = new boolean[tabs.size()];
            ContactsDatabase db = new ContactsDatabase(context);
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.get(i);
                muted[i] = tab.kind == KIND_LABEL && db.getLabelNotifications(tab.label.getLabelId()) == 0;
            }
            post(() -> {
                if (generation != mGeneration) {
                    return;
                }
                for (int i = 0; i < tabs.size(); i++) {
                    tabs.get(i).mutedView.setVisibility(muted[i] ? View.VISIBLE : View.GONE);
                }
            });
        });
    }

    /**
     * Stops the pulse that draws attention to the stream tab.
     */
    public void stopCircularAnimation() {
        mCircularWanted = false;
        if (mCircularAnimator != null) {
            mCircularAnimator.cancel();
            mCircularAnimator = null;
        }
        mCircularProgress = 0f;
        invalidate();
    }

    private void populateTabs() {
        mGeneration++;
        mTabs.clear();
        mTabStrip.removeAllViews();

        Context context = getContext();
        List<Label> labels = new ArrayList<>(Arrays.asList(new ContactsDatabase(context).getLabelIDs()));
        PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;

        if (adapter instanceof ConversationListPagerAdapter) {
            // The adapter gives every visible label a list page, in the order getLabelIDs returns
            // them, so the n-th list page belongs to the n-th label.
            int labelIndex = 0;
            ConversationListPagerAdapter pages = (ConversationListPagerAdapter) adapter;
            for (int i = 0; i < pages.getCount(); i++) {
                Fragment page = pages.getItem(i);
                if (page instanceof StreamListFragment) {
                    mTabs.add(new Tab(KIND_STREAM, context.getString(R.string.stream_tab_title), null));
                } else if (page instanceof PollListingFragment) {
                    mTabs.add(new Tab(KIND_POLLS, context.getString(R.string.polls_uppercase), null));
                } else if (page instanceof PollDiscussionsListingFragment) {
                    mTabs.add(new Tab(KIND_DISCUSSIONS, context.getString(R.string.follow_discussions_tab_title), null));
                } else if ((page instanceof ConversationListFragment || page instanceof ConversationListFragmentLegacy)
                        && labelIndex < labels.size()) {
                    Label label = labels.get(labelIndex++);
                    mTabs.add(new Tab(KIND_LABEL, label.getName(), label));
                }
            }
        } else {
            for (Label label : labels) {
                mTabs.add(new Tab(KIND_LABEL, label.getName(), label));
            }
        }

        for (int i = 0; i < mTabs.size(); i++) {
            Tab tab = mTabs.get(i);
            buildTabView(context, tab, i);
            mTabStrip.addView(tab.view);
        }

        int current = mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getCurrentItem() : 0;
        mSelected = Math.max(0, Math.min(current, mTabs.size() - 1));
        applyColors();
        scrollToTab(mSelected);

        updateTabMuted();
        updateUnreadCount();

        boolean hasStreamTab = false;
        for (Tab tab : mTabs) {
            hasStreamTab |= tab.kind == KIND_STREAM;
        }
        // The stream tab pulses while the stream is only previewed and its page has not been
        // visited yet.
        if (hasStreamTab && CAPreferences.getBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE)
                && CAPreferences.getBoolean(CAPreference.SHOW_STREAM_SHOWCASE_HIGHLIGHT)) {
            mCircularWanted = true;
            startCircularAnimation();
        } else {
            stopCircularAnimation();
        }
    }

    private void buildTabView(Context context, Tab tab, int position) {
        int padH = dp(14);
        int padV = dp(8);

        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(padH, padV, padH, padV);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMarginEnd(dp(2));
        view.setLayoutParams(params);

        TextView title = new TextView(context);
        title.setText(tab.title);
        title.setSingleLine(true);
        title.setAllCaps(true);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.addView(title);

        ImageView muted = new ImageView(context);
        muted.setImageResource(R.drawable.ic_notifications_muted);
        LinearLayout.LayoutParams mutedParams = new LinearLayout.LayoutParams(dp(14), dp(14));
        mutedParams.setMarginStart(dp(4));
        muted.setLayoutParams(mutedParams);
        muted.setVisibility(View.GONE);
        view.addView(muted);

        TextView badge = new TextView(context);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(18));
        badge.setPadding(dp(5), 0, dp(5), 0);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(18));
        badgeParams.setMarginStart(dp(6));
        badge.setLayoutParams(badgeParams);
        badge.setVisibility(View.GONE);
        view.addView(badge);

        view.setOnClickListener(v -> onTabClicked(position));
        view.setOnLongClickListener(mTabLongClickListener);

        tab.view = view;
        tab.titleView = title;
        tab.mutedView = muted;
        tab.badgeView = badge;

        // Boxes are filled by the conversations' type, so only plain labels take a dropped
        // conversation.
        if (tab.kind == KIND_LABEL && !tab.label.isBox()) {
            view.setOnDragListener((v, event) -> onTabDrag(tab, event));
        }
    }

    private void onTabClicked(int position) {
        if (mViewPager != null && mViewPager.getAdapter() != null && position < mViewPager.getAdapter().getCount()) {
            mViewPager.setCurrentItem(position, true);
        } else {
            // The welcome demo has no pages behind the tabs; the strip still shows the choice.
            selectTab(position);
        }
    }

    private boolean onTabDrag(Tab tab, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                ClipDescription description = event.getClipDescription();
                return description != null && description.getLabel() != null
                        && DRAG_LABEL_THREAD.contentEquals(description.getLabel());
            case DragEvent.ACTION_DRAG_ENTERED:
                tab.view.setAlpha(0.6f);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
                tab.view.setAlpha(1f);
                return true;
            case DragEvent.ACTION_DROP:
                tab.view.setAlpha(1f);
                ClipData clip = event.getClipData();
                if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                    return false;
                }
                long threadId;
                try {
                    threadId = Long.parseLong(clip.getItemAt(0).getText().toString());
                } catch (NumberFormatException e) {
                    return false;
                }
                fileUnderLabel(threadId, tab.label);
                return true;
            default:
                return false;
        }
    }

    /**
     * Puts the conversation under the label, mirrors the thread's labels into the synced database,
     * then reloads the lists and the counts.
     */
    private void fileUnderLabel(long threadId, Label label) {
        final Context context = getContext().getApplicationContext();
        MessagingApp.getApplication().mExecutor.execute(() -> {
            ContactsDatabase db = new ContactsDatabase(context);
            db.labelThread(threadId, label);
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                // The synced copy holds all of the thread's label ids, joined by commas, or null.
                List<Long> labelIds = db.getLabelIdsFromThread(threadId);
                String joined = labelIds.isEmpty() ? null : TextUtils.join(",", labelIds);
                DataSource.INSTANCE.updateConversationLabels(context, threadId, joined);
            }
            post(() -> {
                // -1 names no conversation, so the lists only reload.
                EventBus.getDefault().postSticky(new UpdateConversationListEvent(-1L, null, true));
                updateUnreadCount();
            });
        });
    }

    /**
     * Counts the unread threads behind a label or box tab. The all and unread boxes cover every
     * thread, and blocked conversations are not counted as news.
     */
    private static int countUnread(Context context, ContactsDatabase db, Tab tab) {
        if (tab.kind != KIND_LABEL) {
            return 0;
        }
        Label label = tab.label;
        String threadIds;
        if (label.isBox()) {
            long box = label.getBoxId();
            if (box == BLOCKED_FOLDER_BOX) {
                return 0;
            }
            threadIds = (box == ALL_TAB_FOLDER_BOX || box == UNREAD_TAB_FOLDER_BOX)
                    ? null
                    : db.getFilteredThreadList(new Long[]{-1L}, box);
        } else {
            threadIds = db.getFilteredThreadList(new Long[]{label.getLabelId()}, -1);
        }
        // "" means the label holds no thread at all; null means no filter.
        if (threadIds != null && threadIds.isEmpty()) {
            return 0;
        }
        String selection = "read = 0" + (threadIds == null ? "" : " AND _id IN (" + threadIds + ")");
        try (Cursor cursor = context.getContentResolver().query(THREADS_URI, new String[]{"_id"}, selection, null, null)) {
            return cursor != null ? cursor.getCount() : 0;
        }
    }

    private void bindBadge(Tab tab) {
        if (tab.unread > 0) {
            tab.badgeView.setText(tab.unread > 99 ? "99+" : String.valueOf(tab.unread));
            tab.badgeView.setVisibility(View.VISIBLE);
        } else {
            tab.badgeView.setVisibility(View.GONE);
        }
    }

    private void selectTab(int position) {
        if (position < 0 || position >= mTabs.size()) {
            return;
        }
        mSelected = position;
        applyColors();
        scrollToTab(position);
    }

    /**
     * The selected tab is a folder tab in the background colour, rounded at the top; the others
     * sit on the theme colour of the bar behind the strip.
     */
    private void applyColors() {
        float radius = dp(8);
        for (int i = 0; i < mTabs.size(); i++) {
            Tab tab = mTabs.get(i);
            boolean selected = i == mSelected;
            if (selected) {
                GradientDrawable folder = new GradientDrawable();
                folder.setColor(ThemeManager.getBackgroundColor());
                folder.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
                tab.view.setBackground(folder);
            } else {
                tab.view.setBackground(null);
            }
            int textColor = selected ? ThemeManager.getTextOnBackgroundPrimary() : ThemeManager.getTextOnColorPrimary();
            tab.titleView.setTextColor(textColor);
            tab.titleView.setAlpha(selected ? 1f : 0.75f);
            tab.mutedView.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

            GradientDrawable badge = new GradientDrawable();
            badge.setCornerRadius(dp(9));
            badge.setColor(selected ? ThemeManager.getColor() : ThemeManager.getTextOnColorPrimary());
            tab.badgeView.setBackground(badge);
            tab.badgeView.setTextColor(selected ? ThemeManager.getTextOnColorPrimary() : ThemeManager.getColor());
        }
        mCircularPaint.setColor(ThemeManager.getTextOnColorPrimary());
        invalidate();
    }

    private void scrollToTab(int position) {
        if (position < 0 || position >= mTabs.size()) {
            return;
        }
        View tab = mTabs.get(position).view;
        // Posted, so the tab has been laid out; it is brought to the middle of the strip.
        post(() -> smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0));
    }

    private void startCircularAnimation() {
        if (mCircularAnimator != null) {
            return;
        }
        mCircularAnimator = ValueAnimator.ofFloat(0f, 1f);
        mCircularAnimator.setDuration(CIRCULAR_PULSE_MS);
        mCircularAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mCircularAnimator.setRepeatMode(ValueAnimator.RESTART);
        mCircularAnimator.addUpdateListener(animation -> {
            mCircularProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        mCircularAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mCircularAnimator == null) {
            return;
        }
        for (Tab tab : mTabs) {
            if (tab.kind == KIND_STREAM) {
                // A circle that grows from the tab's centre and fades as it grows.
                View view = tab.view;
                float cx = mTabStrip.getLeft() + view.getLeft() + view.getWidth() / 2f;
                float cy = mTabStrip.getTop() + view.getTop() + view.getHeight() / 2f;
                float maxRadius = Math.max(view.getWidth(), view.getHeight()) / 2f;
                mCircularPaint.setAlpha(Math.round(110 * (1f - mCircularProgress)));
                canvas.drawCircle(cx, cy, maxRadius * mCircularProgress, mCircularPaint);
                return;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mCircularWanted) {
            startCircularAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mCircularAnimator != null) {
            mCircularAnimator.cancel();
            mCircularAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * Keeps the selected tab in step with the pager and passes every change on to the listener.
     */
    private class PageWatcher implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mListener != null) {
                mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            if (mListener != null) {
                mListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * One tab: what its page is, and its views once built.
     */
    private static class Tab {
        final int kind;
        final String title;
        /**
         * The label or box behind a list page; null for the other kinds.
         */
        final Label label;
        int unread;
        LinearLayout view;
        TextView titleView;
        ImageView mutedView;
        TextView badgeView;

        Tab(int kind, String title, Label label) {
            this.kind = kind;
            this.title = title;
            this.label = label;
        }
    }
}
