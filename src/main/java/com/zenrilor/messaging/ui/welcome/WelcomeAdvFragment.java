/*
 * Plays a scripted, non-interactive demo of the compose screen as one welcome page, driven by the
 * page's scroll offset. onCreateView inflates and binds the layout, marks the host finished, makes
 * every child ignore touches and hides the SIM buttons; onViewCreated hides the advanced panel
 * before the first draw. When the reported offset drops to exactly 0, onScrollOffsetChanged posts
 * timed steps that type a message, press send and call revealAdvancedLayout, which fills the date,
 * time, radio and spinner controls and animates the panel in. A forward scroll past 0.9 clears the
 * message and hides the panel again, and lastOffset is the only state kept between calls.
 */
package com.zenrilor.messaging.ui.welcome;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.AnimatorUtils;
import com.zenrilor.messaging.ui.adapter.RelativeTimesListAdapter;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEditText;
import com.zenrilor.messaging.ui.view.MAEmojiEditText;
import com.zenrilor.messaging.ui.view.MicrophoneRecorderView;
import com.zenrilor.messaging.ui.view.ViewUtilsKt;
import com.zenrilor.messaging.utils.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WelcomeAdvFragment extends BaseWelcomeFragment implements BaseWelcomeFragment.WelcomeScrollListener, View.OnClickListener {
    @BindView(R.id.emoticonButton) ImageButton emoticonButton;
    @BindView(R.id.sendButton) ImageButton sendButton;
    @BindView(R.id.messageEditText) MAEmojiEditText messageEditText;
    @BindView(R.id.linearLayout) ConstraintLayout linearLayout;
    @BindView(R.id.attatchmentButton) ImageButton attatchmentButton;
    @BindView(R.id.attatchmentLayout) GridLayout attatchmentLayout;
    @BindView(R.id.cameraButton) ImageButton cameraButton;
    @BindView(R.id.videoButton) ImageButton videoButton;
    @BindView(R.id.galleryButton) ImageButton galleryButton;
    @BindView(R.id.contactButton) ImageButton contactButton;
    @BindView(R.id.imageLayout) RecyclerView attachmentLayout;
    @BindView(R.id.compose_letter_count) CATextView mLetterCount;
    @BindView(R.id.message_type) CATextView mMessageType;
    @BindView(R.id.check_mei_ball) BallView checkMei;
    @BindView(R.id.recorder_view) MicrophoneRecorderView microphoneRecorderView;
    @BindView(R.id.recording_container) View recordingContainer;
    @BindView(R.id.quick_audio_toggle) ImageButton quickAudioToggle;
    @BindView(R.id.advancedLayout) ConstraintLayout advancedLayout;
    @BindView(R.id.advDate) MAEditText dateTextView;
    @BindView(R.id.advTime) MAEditText timeTextView;
    @BindView(R.id.dateLayout) TextInputLayout dateInputLayout;
    @BindView(R.id.timeLayout) TextInputLayout timeInputLayout;
    @BindView(R.id.advText) CATextView advTextView;
    @BindView(R.id.relativeTime) CATextView relativeTimeLabel;
    @BindView(R.id.relative_time_spinner) AppCompatSpinner advSpinner;
    @BindView(R.id.closeButton) AppCompatImageButton closeAdvancedButton;
    @BindView(R.id.messageTypeRadioGroup) RadioGroup radioGroup;
    @BindView(R.id.scheduledRadioButton) AppCompatRadioButton scheduledRadioButton;
    @BindView(R.id.expiringRadioButton) AppCompatRadioButton expiringRadioButton;
    @BindView(R.id.disappearingRadioButton) AppCompatRadioButton disappearingRadioButton;
    @BindView(R.id.sim1_button) Button sim1;
    @BindView(R.id.sim2_button) Button sim2;

    /**
     * Offset from the previous onScrollOffsetChanged call, starting at 0f, used only to tell
     * whether the page is moving backwards or forwards.
     */
    private float lastOffset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_welcome_adv, container, false);
        ButterKnife.bind(this, v);

        // These two views are not among the bound fields, so they are looked up directly;
        // setTextSize(float) takes scaled pixels.
        CATextView advTitle = v.findViewById(R.id.welcome_adv_title);
        CATextView advDescription = v.findViewById(R.id.welcome_adv_description);
        advTitle.setTextSize(35f);
        advDescription.setTextSize(18f);

        // mContext is cast to WelcomeActivity, so hosting this fragment in any other context type
        // throws ClassCastException.
        if (mContext != null) {
            ((WelcomeActivity) mContext).setFinished();
        }

        // The compose UI here is only a demo, so every child swallows touches.
        List<View> childList = ViewUtilsKt.getAllChildren(v);
        for (View view : childList) {
            // Returning true from onTouch marks every event handled, so the view's own click,
            // focus and text-editing handling never sees it.
            view.setClickable(false);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        sim1.setVisibility(View.GONE);
        sim2.setVisibility(View.GONE);


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hide the advanced layout once, before the first frame is drawn.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes this run for one draw only; returning false
                // cancels that draw pass, so the panel is never drawn visible before it is hidden.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                advancedLayout.setVisibility(View.GONE);
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    private void revealAdvancedLayout() {
        // The method is reached from a delayed runnable that may fire after the fragment has been
        // detached; returning here skips every view and resource access below.
        if (!isAdded()) return;

        advancedLayout.setVisibility(View.VISIBLE);
        Calendar calendar = Calendar.getInstance();

        dateTextView.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, calendar));
        dateTextView.setHintTextColor(ThemeManager.getColor());
        // Twelve-hour clock with an AM/PM marker, so 14:05 in an English locale is shown as "02:05
        // PM".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        timeTextView.setText(simpleDateFormat.format(calendar.getTime()));
        timeTextView.setHintTextColor(ThemeManager.getColor());

        // The radio buttons get the fixed ids 100, 101 and 102 in place of their layout ids; the
        // fields keep the references, but a lookup by the old R.id no longer finds them.
        scheduledRadioButton.setId(100);
        scheduledRadioButton.setChecked(true);
        expiringRadioButton.setId(101);
        disappearingRadioButton.setId(102);

        // The minimum height is in pixels, not dp.
        advSpinner.setMinimumHeight(50);
        // Twelve entries, with "Select" at index 0, so the spinner opens showing "Select" rather
        // than a duration.
        String[] s = {"Select","5s","10s", "15s", "20s", "30s", "1m", "5m", "15m", "20m", "30m", "1 hour"};
        ArrayList<String> relativeTimeList = new ArrayList<>(Arrays.asList(s));

        ArrayAdapter<String> relativeTimesAdapter = new RelativeTimesListAdapter(mContext,
                android.R.layout.simple_spinner_item, relativeTimeList);
        relativeTimesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        advSpinner.setAdapter(relativeTimesAdapter);

        // Circular reveal from the bottom-right corner.
        int cx = advancedLayout.getWidth();
        int cy = advancedLayout.getHeight();
        int radius = (int) Math.hypot(advancedLayout.getWidth(), advancedLayout.getHeight());

        // createCircularReveal needs API 21, and older devices fall back to a slide instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator reveal = ViewAnimationUtils.createCircularReveal(advancedLayout, cx, cy, 0, radius);
            reveal.setDuration(350);
            reveal.start();
        } else {
            AnimatorUtils.slideToTop(advancedLayout, 0);
        }
    }

    @Override
    public void onScrollOffsetChanged(WelcomeActivity activity, float offset) {
        Log.d("CarouselAdvFragment", "offset: " + offset);
        // Equal offsets count as forward; with lastOffset 0.4 and offset 0f, backwards is true and
        // the demo starts, while with lastOffset 0f and offset 0f it does not.
        boolean backwards = lastOffset > offset;
        if (backwards && offset == 0f) {
            // Type the demo message step by step, then press send and reveal the advanced options.

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // getString needs an attached host, so each step stops if the fragment was
                    // removed during the delay.
                    if (!isAdded()) return;
                    messageEditText.setText(getString(R.string.happy_space));
                }
            }, 1000);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    if (!isAdded()) return;
                    messageEditText.setText(getString(R.string.happy_anniversary_space));
                }
            }, 1150);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    messageEditText.setText(getString(R.string.happy_anniversary_symbol));
                }
            }, 1300);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    messageEditText.setText(getString(R.string.happy_anniversary_symbol_symbol));
                }
            }, 1450);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This step has no isAdded guard of its own; revealAdvancedLayout checks
                    // isAdded before touching its views.
                    sendButton.setPressed(true);
                    revealAdvancedLayout();
                }
            }, 2000);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendButton.setPressed(false);
                }
            }, 2500);

        } else if (!backwards && offset > 0.9f && isAdded()) {

            messageEditText.setText("");
            advancedLayout.setVisibility(View.GONE);
        }
        // This is stored after both branches so that each comparison uses the previous call's
        // offset.
        lastOffset = offset;
    }
}
