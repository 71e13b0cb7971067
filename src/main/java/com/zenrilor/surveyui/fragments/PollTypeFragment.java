/*
 * Lets the user pick which kind of survey to build (ad campaign, poll, quiz or chat bot) from a
 * radio group, and stores the pick in the app-wide survey data under POLL_TYPE together with an
 * SMS_POLL flag. onCreateView binds the views, restores the stored type into the group (falling
 * back to AD_CAMPAIGN), styles the buttons and attaches the listeners. The group's check-change
 * listener does all the writes. The chat-bot button stays locked while the static
 * SurveyCreatorActivity.heldLong is false: its click handler pushes the check back to the poll
 * button and counts rapid taps until the flag is set. The Next menu item hands control to the
 * host, which must be a SurveyCreatorActivity.
 */
package com.zenrilor.surveyui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.common.Constants;

import org.json.JSONException;

public class PollTypeFragment extends CAFragment {
    private static final String TAG = PollTypeFragment.class.getSimpleName();

    /**
     * Returned by ButterKnife.bind in onCreateView and unbound in onDestroyView; each binding can
     * be unbound only once.
     */
    private Unbinder unbinder;
    @BindView(R.id.radioGroup)
    RadioGroup radioGroup;
    @BindView(R.id.ad_campaign_radio_button)
    AppCompatRadioButton campaignRB;
    @BindView(R.id.mei_poll_radio_button)
    AppCompatRadioButton pollRB;
    @BindView(R.id.mei_quiz_radio_button)
    AppCompatRadioButton quizRB;
    @BindView(R.id.mei_chat_bot_radio_button)
    AppCompatRadioButton botRB;

    /**
     * Taps on the locked chat-bot button in the current window: 0 before the first tap, then 1 to
     * 5. It is a per-instance field, so a recreated fragment starts over.
     */
    private int count = 0;
    /**
     * Time of the first tap in the current window, in epoch milliseconds; 0 means no window has
     * started yet.
     */
    private long startMillis = 0;

    public static PollTypeFragment newInstance(){
        PollTypeFragment fragment = new PollTypeFragment();
        // The arguments bundle is empty, and nothing in this class reads it.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the Next item, whose clicks arrive in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The cast throws ClassCastException unless the host is a SurveyCreatorActivity; the
            // activity decides what the next step is.
            case R.id.next:
                ((SurveyCreatorActivity) (requireActivity())).next();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields after the view is gone; a second call on the same binding
        // throws IllegalStateException.
        unbinder.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_choose_type, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Default used when the stored type cannot be read.
        Constants.PollType type = Constants.PollType.AD_CAMPAIGN;
        try {
            type = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            // When the read throws, the default AD_CAMPAIGN is written back, so the stored type
            // matches the button checked below.
            e.printStackTrace();
            try {
                MessagingApp.getApplication().getAppSurveyData().put(Constants.POLL_TYPE, type);

            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        // These buttons are checked before the check-change listener is attached further down, so
        // restoring the state writes nothing back to the survey data.
        if (type.equals(Constants.PollType.POLL)){
            pollRB.setChecked(true);
        }else if (type.equals(Constants.PollType.QUIZ)){
            quizRB.setChecked(true);
        }else if (type.equals(Constants.PollType.CHAT_BOT)){
            botRB.setChecked(true);
        }else if (type.equals(Constants.PollType.AD_CAMPAIGN)) {
            campaignRB.setChecked(true);
        }
        campaignRB.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());
        campaignRB.setTypeface(FontManager.getFont(mContext));
        pollRB.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());
        pollRB.setTypeface(FontManager.getFont(mContext));
        quizRB.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());
        quizRB.setTypeface(FontManager.getFont(mContext));
        // Only the chat-bot button gets the greyed tint and the secondary text colour, which sets
        // it apart from the three themed options.
        botRB.setSupportButtonTintList(ThemeManager.getPressedGreyedColorSelector());
        botRB.setTypeface(FontManager.getFont(mContext));

        // Only the chat-bot button has a click handler. For a radio button, the click arrives
        // after the group has already moved its check, so the handler can undo it.
        botRB.setOnClickListener(this::onRadioButtonClicked);
        botRB.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
        // This listener is the only place the stored type changes. Each option writes SMS_POLL and
        // POLL_TYPE and sets the host's subtitle, with a null check because getActivity returns
        // null once the fragment is detached.
        radioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            CACompatActivity activity;
            switch (i){
                case R.id.mei_quiz_radio_button:
                    activity = (SurveyCreatorActivity)getActivity();
                    if(activity != null) activity.setSubTitle(getString(R.string.one_of_seven));
                    try {
                        MessagingApp.getApplication().getAppSurveyData().put(Constants.SMS_POLL, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        MessagingApp.getApplication().getAppSurveyData().put(Constants.POLL_TYPE, Constants.PollType.QUIZ);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.mei_poll_radio_button:
                    activity = (SurveyCreatorActivity)getActivity();
                    if(activity != null) activity.setSubTitle(getString(R.string.one_of_seven));
                    try {
                        MessagingApp.getApplication().getAppSurveyData().put(Constants.SMS_POLL, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        MessagingApp.getApplication().getAppSurveyData().put(Constants.POLL_TYPE, Constants.PollType.POLL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.mei_chat_bot_radio_button:
                        // While locked, checking the chat-bot button writes nothing;
                        // onRadioButtonClicked then moves the check back to the poll button, whose
                        // case stores POLL. Once unlocked, this is the only option that sets
                        // SMS_POLL to true and uses the one_of_three subtitle.
                        if(SurveyCreatorActivity.heldLong) {
                            activity = (SurveyCreatorActivity) getActivity();
                            if (activity != null) activity.setSubTitle(getString(R.string.one_of_three));
                            try {
                                MessagingApp.getApplication().getAppSurveyData().put(Constants.SMS_POLL, true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                MessagingApp.getApplication().getAppSurveyData().put(Constants.POLL_TYPE, Constants.PollType.CHAT_BOT);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    break;
                case R.id.ad_campaign_radio_button:
                    activity = (SurveyCreatorActivity)getActivity();
                    if(activity != null) activity.setSubTitle(getString(R.string.one_of_seven));
                    try {
                        MessagingApp.getApplication().getAppSurveyData().put(Constants.SMS_POLL, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        MessagingApp.getApplication().getAppSurveyData().put(Constants.POLL_TYPE, Constants.PollType.AD_CAMPAIGN);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        });
        // Required for onCreateOptionsMenu to be called and the Next item to appear.
        setHasOptionsMenu(true);
        return  view;
    }

    // Five taps on the locked chat-bot option within three seconds unlock it.
    public void onRadioButtonClicked(View view) {
        // Example: taps at 0, 0.5, 1 and 1.5 s see count 0 to 3 and show coming_soon. A fifth tap
        // at 2 s sees 4 and shows whats_up, then count reaches 5 and the flag is set. Every tap
        // while locked, including the fifth, puts the check back on pollRB, so one more tap is
        // needed to select the chat bot.
        switch (view.getId()) {
            case R.id.mei_chat_bot_radio_button:
                    if(!SurveyCreatorActivity.heldLong) {
                        // Which toast is shown depends on the count from before this tap is added.
                        if (count <= 3) {
                            Console.toastThemed(this.getString(R.string.coming_soon), true, Toast.LENGTH_SHORT);
                            pollRB.setChecked(true);
                        } else if (count == 4) {
                            Console.toastThemed(this.getString(R.string.whats_up), true, Toast.LENGTH_SHORT);
                            pollRB.setChecked(true);
                        }
                        Log.d(TAG, "count: " + count);
                        long currentTime = System.currentTimeMillis();
                        // The three-second window runs from its first tap, not from the latest
                        // one. The first tap ever, or any tap more than 3000 ms after the window
                        // started, opens a new window with count 1.
                        if (startMillis == 0 || currentTime - startMillis > 3000) {
                            startMillis = currentTime;
                            count = 1;
                        } else {
                            count++;
                        }
                        if (count == 5) {
                            // The flag is static on the activity, so the unlock outlives this
                            // fragment and its tap counter.
                            SurveyCreatorActivity.heldLong = true;
                            Console.toastThemed(this.getString(R.string.congrats_chatbot_unlocked), true, Toast.LENGTH_SHORT);
                        }
                    }
                    break;
        }
    }
}
