/*
 * Lets the survey creator choose how a poll is processed, held as an integer where 0 is the old
 * mode, 1 the bid or budget mode and 2 free for subscribers. onCreateView restores the stored
 * value into a radio group and keeps the pollProcessType field in step with both the radio buttons
 * and their label rows. The fast-forward, next and prev menu items write that field into the
 * shared survey data and the saved preferences, then move the creator activity. pollType, read
 * from the same survey data in onCreate and onResume, is used here only to pick the text of the
 * guidance dialog.
 */
package com.zenrilor.surveyui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.common.Constants;

import org.json.JSONException;

public class SelectPollProcessTypeFragment extends CAFragment {

    /**
     * Set by ButterKnife.bind in onCreateView and released in onDestroyView. Unbinding it a second
     * time throws.
     */
    private Unbinder unbinder;
    @BindView(R.id.free_label_container)
    LinearLayout freeLabelContainer;
    @BindView(R.id.old_label_container)
    LinearLayout oldLabelContainer;
    @BindView(R.id.bid_label_container)
    LinearLayout bidLabelContainer;
    @BindView(R.id.pollProcessTypeOld)
    AppCompatRadioButton pollProcessTypeOld;
    @BindView(R.id.pollProcessTypeFreeSubscriber)
    AppCompatRadioButton pollProcessTypeFreeSubscriber;
    @BindView(R.id.pollProcessTypeBudget)
    AppCompatRadioButton pollProcessTypeBudget;

    /**
     * The current selection, as one of the indexes getBidTypeId maps. It starts at 1 and is
     * replaced by the stored value when the survey data already holds one.
     */
    int pollProcessType = 1;

    /**
     * Used only to choose the guidance dialog text. It falls back to AD_CAMPAIGN when reading it
     * from the survey data throws.
     */
    private Constants.PollType pollType;

    /**
     * Looked up with findViewById in onCreateView rather than bound, so unbind does not clear it.
     */
    RadioGroup pollProcessTypeRadioGroup;

    /**
     * Attaches an empty argument bundle. The fragment takes its state from the shared survey data
     * instead of from arguments.
     */
    public static SelectPollProcessTypeFragment newInstance() {
        SelectPollProcessTypeFragment fragment = new SelectPollProcessTypeFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Inflates the menu whose items onOptionsItemSelected handles. It runs only because
     * onCreateView calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_prev_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Saves the choice to both the survey data and the preferences, then jumps the creator
            // to its last step. A failed put is only logged, and the navigation still happens.
            case R.id.fastforward: {
                try {
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.POLL_PROCESS_TYPE, pollProcessType);

                    CAPreferences.setInt(CAPreference.SAVED_POLL_PROCESS_TYPE, pollProcessType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ((SurveyCreatorActivity) requireActivity()).goLast(false);
                return true;
            }

            // Shows a cancelable dialog whose title and body depend on whether pollType is
            // AD_CAMPAIGN. Nothing is saved on this path.
            case R.id.guidance: {
                final CADialog dialogBuilder = new CADialog();

                dialogBuilder.setContext(mContext);
                dialogBuilder.setTitle(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.stream_card_help_title : R.string.polling_guidance_title);
                dialogBuilder.setMessage(getText(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.stream_card_help_details : R.string.polling_guidance_details));

                dialogBuilder.setCancelable(true);
                dialogBuilder.setPositiveButton(R.string.got_it, view -> dialogBuilder.dismiss());
                dialogBuilder.show();
                return true;
            }

            // Does the same save as fast-forward before advancing one step, so later steps read
            // the current choice from the survey data.
            case R.id.next: {
                showTokenBalance(true, false);


                try {
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.POLL_PROCESS_TYPE, pollProcessType);
                    CAPreferences.setInt(CAPreference.SAVED_POLL_PROCESS_TYPE, pollProcessType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ((SurveyCreatorActivity) requireActivity()).next();
                return true;
            }

            // Saves the choice even when going back, so returning to this screen restores the same
            // radio button from the survey data.
            case R.id.prev: {
                showTokenBalance(false, false);

                try {
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.POLL_PROCESS_TYPE, pollProcessType);

                    CAPreferences.setInt(CAPreference.SAVED_POLL_PROCESS_TYPE, pollProcessType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                requireActivity().onBackPressed();
                return true;

            }

            default:
                break;
        }

        // Items not handled above go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields so the fragment keeps no views after its view is destroyed.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads pollType on every resume so a type changed on another step shows up in the
        // guidance dialog. When the read throws, AD_CAMPAIGN is used.
        try {
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            pollType = Constants.PollType.AD_CAMPAIGN;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read at creation so pollType is set before any menu item can use it. A JSONException is
        // logged and AD_CAMPAIGN is used.
        try {
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
            pollType = Constants.PollType.AD_CAMPAIGN;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_select_poll_process, container, false);

        // Must run before the tint and enable calls below, because they use the bound fields.
        unbinder = ButterKnife.bind(this, view);

        pollProcessTypeOld.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());
        pollProcessTypeBudget.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());
        pollProcessTypeFreeSubscriber.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());

        // Non-subscribers cannot pick the free option, so both its radio button and its label row
        // are disabled.
        if (!CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)) {
            pollProcessTypeFreeSubscriber.setEnabled(false);
            freeLabelContainer.setEnabled(false);
        }

        pollProcessTypeRadioGroup = view.findViewById(R.id.pollProcessTypeRadioGroup);

        // Restores an earlier choice; when the key is absent or unreadable, the default 1 stays.
        // For example, a stored 2 leads to pollProcessTypeFreeSubscriber being checked.
        if (MessagingApp.getApplication().getAppSurveyData().has(Constants.POLL_PROCESS_TYPE)) {
            try {
                pollProcessType = MessagingApp.getApplication().getAppSurveyData().getInt(Constants.POLL_PROCESS_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The button is checked before the listener is attached, so setting the initial state does
        // not run the listener.
        pollProcessTypeRadioGroup.check(getBidTypeId(pollProcessType));


        // Keeps pollProcessType in step when the user taps a radio button directly.
        pollProcessTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                pollProcessType = getBidTypeIndex(checkedId);
            }
        });

        // 1 = bid based, 0 = old, 2 = free for subscribers
        bidLabelContainer
                .setOnClickListener(v -> pollProcessTypeRadioGroup.check(getBidTypeId(pollProcessType = 1)));

        // Each label row sets the value first and then checks the matching button. For the old row
        // the value is 0, so check(R.id.pollProcessTypeOld) runs, and the change listener then
        // stores the same 0 again.
        oldLabelContainer
                .setOnClickListener(v -> pollProcessTypeRadioGroup.check(getBidTypeId(pollProcessType = 0)));

        freeLabelContainer
                .setOnClickListener(v -> pollProcessTypeRadioGroup.check(getBidTypeId(pollProcessType = 2)));

        // Without this call the options menu is never created and the navigation items do not
        // appear.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Maps a stored index to its radio button id: 0 to old, 1 to budget and 2 to free for
     * subscribers. It is the inverse of getBidTypeIndex.
     */
    private int getBidTypeId(int idx) {
        switch (idx) {
            case (0):
                return R.id.pollProcessTypeOld;

            case (2):
                return R.id.pollProcessTypeFreeSubscriber;

            case (1):
                return R.id.pollProcessTypeBudget;

            default:
                return 1;
        }
    }


    /**
     * Maps a checked radio button id back to its index. Any other id, including the -1 that
     * RadioGroup reports when nothing is checked, gives 1.
     */
    private int getBidTypeIndex(int idx) {
        switch (idx) {
            case (R.id.pollProcessTypeOld):
                return 0;

            case (R.id.pollProcessTypeFreeSubscriber):
                return 2;

            case (R.id.pollProcessTypeBudget):
            default:
                return 1;
        }
    }
}
