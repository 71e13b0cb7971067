/*
 * Animates one welcome page: a ball view with an unread count and a slide-in alert card that
 * changes as the page is scrolled. WelcomeActivity feeds scroll offsets into
 * onScrollOffsetChanged, which compares each one with the previous offset to tell the direction.
 * Reaching offset zero while the offset is falling queues a timed sequence on a main-thread
 * Handler: show the first alert, hide it, then swap in a second alert, title and count. Rising
 * past 0.9 cancels that queue and restores the first state. The Handler queue is the state these
 * paths share, and it is emptied when the view is torn down.
 */
package com.zenrilor.messaging.ui.welcome;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.AnimatorUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.utils.ViewUtil;

import java.util.ArrayList;

/**
 * Implements the scroll listener so WelcomeActivity's onPageScrolled reaches it through an
 * instanceof check.
 */
public class WelcomeAIFragment extends BaseWelcomeFragment implements BaseWelcomeFragment.WelcomeScrollListener, View.OnClickListener {

    /**
     * Optional in the binding, so it can be null; showBallView checks for that.
     */
    @BindView(R.id.new_mei_message_gif_view)
    BallView ballView;
    /**
     * Optional in the binding, so callers check it for null before setting its text.
     */
    @BindView(R.id.toolbar_title)
    CATextView mTitle;
    @BindView(R.id.toolbar_subtitle)
    CATextView mSubTitle;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.alert_layout)
    ConstraintLayout alertLayout;
    @BindView(R.id.text_container)
    LinearLayout mRootBackground;

    /**
     * Rebuilt on each setMeiAlertView call, with one view per action label and sized to the label
     * list.
     */
    private CATextView[] tvAlertActions;

    @BindView(R.id.tv_alert)
    CATextView tvAlert;

    @BindView(R.id.image_arrow)
    AppCompatImageView arrowView;
    /**
     * Offset from the previous callback, compared with the new one to find the scroll direction;
     * it starts at 0.
     */
    private float lastOffset;

    /**
     * Bound to the main looper, so delayed alert steps run on the UI thread and can touch views.
     */
    private final Handler mAlertHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onDestroyView() {
        // Drops pending alert steps first, so no queued step runs once the view hierarchy is gone.
        mAlertHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle data) {
        // Inflated without attaching; the fragment manager adds the view to parent itself.
        View fragmentView = inflater.inflate(R.layout.fragment_welcome_ai, parent, false);
        // Fills the @BindView fields through WelcomeAIFragment_ViewBinding; this must happen
        // before mToolbar and the other bound fields are used below.
        ButterKnife.bind(this, fragmentView);
        // These two views are looked up by hand and kept only as captures in the theme lambda, not
        // as fields.
        CATextView title = fragmentView.findViewById(R.id.welcome_ai_title);
        CATextView description = fragmentView.findViewById(R.id.welcome_ai_description);
        fragmentView.findViewById(R.id.marginSpacer_).setBackgroundColor(ThemeManager.getBackgroundColor());

        title.setTextSize(35);
        description.setTextSize(18);
        // The popup theme is set before the toolbar is installed as the support action bar.
        mToolbar.setPopupTheme(R.style.PopupTheme);
        mContext.setSupportActionBar(mToolbar);

        // Registered under the THEME preference; the callback reapplies the toolbar and text
        // colours from ThemeManager.
        LiveViewManager.registerView(CAPreference.THEME, this, preference -> {
            mToolbar.setBackgroundColor(ThemeManager.getColor());
            title.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            description.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        });

        // The ball starts with a count of 2, and the first alert is prepared before the page is
        // scrolled to.
        showBallView();
        setMeiAlertView();

        if (mTitle != null) {
            mTitle.setText("CONVERSATIONS");
        }
        return fragmentView;
    }

    @SuppressLint("SetTextI18n")
    private void setMeiAlertView() {
        // getString and getResources need an attached fragment, so a call made while detached
        // returns early.
        if (!isAdded()) return;
        if (tvAlert != null) {
            tvAlert.setText(getString(R.string.it_seems_like_you_are_easily_stressed));
        }

        // Four labels give a four-slot array, indices 0 to 3.
        ArrayList<String> strings = new ArrayList<>();
        strings.add(getString(R.string.agree));
        strings.add(getString(R.string.disagree));
        strings.add(getString(R.string.i_will_tell_you));
        strings.add(getString(R.string.skip));

        tvAlertActions = new CATextView[strings.size()];
        int padding = getResources().getDimensionPixelSize(R.dimen.parent_padding_half);

        for (String string : strings) {
            // Each slot is found with indexOf, which returns the first match, so the labels must
            // be distinct for every slot to be filled.
            tvAlertActions[strings.indexOf(string)] = new CATextView(mContext);
            tvAlertActions[strings.indexOf(string)].setText(string);
            tvAlertActions[strings.indexOf(string)].setType(2);
            tvAlertActions[strings.indexOf(string)].setGravity(Gravity.CENTER);
            tvAlertActions[strings.indexOf(string)].setPadding(padding, padding, padding, padding);
            tvAlertActions[strings.indexOf(string)].setFocusable(true);
            tvAlertActions[strings.indexOf(string)].setClickable(true);
            tvAlertActions[strings.indexOf(string)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            layoutParams.gravity = Gravity.CENTER;
        }
    }
    @SuppressLint("SetTextI18n")
    private void setMeiAlertView2() {
        // Same guard as setMeiAlertView; here tvAlert is used without a null check because its
        // binding is required.
        if (!isAdded()) return;
        tvAlert.setText(getString(R.string.something_is_different_about_lisa));

        // Three labels give a three-slot array, indices 0 to 2.
        ArrayList<String> strings = new ArrayList<>();
        strings.add(getString(R.string.agree));
        strings.add(getString(R.string.disagree));
        strings.add(getString(R.string.skip));

        tvAlertActions = new CATextView[strings.size()];
        int padding = getResources().getDimensionPixelSize(R.dimen.parent_padding_half);

        for (String string : strings) {
            tvAlertActions[strings.indexOf(string)] = new CATextView(mContext);
            tvAlertActions[strings.indexOf(string)].setText(string);
            tvAlertActions[strings.indexOf(string)].setType(2);
            tvAlertActions[strings.indexOf(string)].setGravity(Gravity.CENTER);
            tvAlertActions[strings.indexOf(string)].setPadding(padding, padding, padding, padding);
            tvAlertActions[strings.indexOf(string)].setFocusable(true);
            tvAlertActions[strings.indexOf(string)].setClickable(true);
            tvAlertActions[strings.indexOf(string)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            layoutParams.gravity = Gravity.CENTER;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onScrollOffsetChanged(WelcomeActivity mWelcomeActivity, float offset) {
        Log.d("CarouselAIFragment", "offset: " + offset);
        // A smaller offset than last time means the offset is falling toward 0; for example 0.4
        // followed by 0.2 gives true.
        boolean slideToLeft = lastOffset > offset;
        // Fires only when the offset lands on exactly 0 while falling.
        if (slideToLeft && offset == 0f) {
            // Clears earlier steps so that repeated arrivals do not stack two sequences.
            mAlertHandler.removeCallbacksAndMessages(null);
            // Timeline from arrival: the first alert slides in after 1 s.
            mAlertHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMeiAlertView(true);
                }
            }, 1000);
            // At 3 s the alert slides out and the title fades out over 500 ms, finishing by 3.5 s.
            mAlertHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMeiAlertView(false);
                    ViewUtil.fadeOut(mTitle, 500);
                }
            }, 3000);
            // At 4 s, after the fade has finished, the second alert, the "Lisa" title and a count
            // of 1 replace the first state, and the alert slides back in.
            mAlertHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setMeiAlertView2();
                    if (mTitle != null) {
                        mTitle.setText("Lisa");
                        ViewUtil.fadeIn(mTitle, 500);
                    }
                    ballView.setUnreadCountText("1");
                    showMeiAlertView(true);
                }
            }, 4000);
        } else if (!slideToLeft && offset > 0.9f) {
            mAlertHandler.removeCallbacksAndMessages(null);
            setMeiAlertView();
            showMeiAlertView(false);
            if (this.mTitle != null) {
                mTitle.setText(getString(R.string.conversations_upper));
            }
        }
        // Stored last, so the next call compares against this offset.
        lastOffset = offset;
    }

    /**
     * Shows and starts the ball with a count of 2; the timed sequence later sets the count to 1.
     */
    @Override
    public void showBallView() {
        // An OutOfMemoryError while setting up the ball is logged instead of ending the app.
        try {
            if (this.ballView != null) {
                this.ballView.setVisibility(View.VISIBLE);
                this.ballView.setVersionColor("white");
                this.ballView.start();
                this.ballView.setShowUnreadText(true);
                this.ballView.setUnreadCountText("2");
            }
        } catch (OutOfMemoryError e) {
            Log.e("CarouselAIFragment", "setImage: out of memory: ", e);

        }
    }

    public void showMeiAlertView(boolean show) {

        // Does nothing while the fragment is not added.
        if (!isAdded()) {
            return;
        }
        if(show) {
            AnimatorUtils.slideToBottom(alertLayout, View.VISIBLE);
        } else {
            // Passes GONE, which, unlike INVISIBLE, frees the card's layout space.
            AnimatorUtils.slideToTop(alertLayout, View.GONE);
        }
    }
}
