/*
 * Lets the survey creator choose how long a poll runs, as a unit from a resource-backed spinner
 * plus a number from a second spinner whose 1-to-N list is rebuilt whenever the unit changes.
 * onCreateView restores both choices from the app-wide survey JSON. The Next and Prev menu items
 * write both choices back to that JSON and to saved preferences, then move through
 * SurveyCreatorActivity. The poll type, read in onCreate and again in onResume, only decides which
 * texts the guidance dialog shows.
 */
package com.zenrilor.surveyui.fragments;

import static com.zenrilor.surveyui.common.Constants.DURATION_NUMBER;
import static com.zenrilor.surveyui.common.Constants.DURATION_TYPE;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.common.Constants.PollType;

import java.util.ArrayList;

import org.json.JSONException;

public class SelectDurationFragment extends CAFragment {
    /**
     * Number spinner; its adapter holds consecutive integers starting at 1, so a value v sits at
     * position v - 1.
     */
    Spinner durationSpinnerValue;
    Spinner durationSpinner;
    /**
     * Index of the unit row in use, shared by onCreateView and the selection listener; the
     * listener compares new selections against it to tell a real unit change from a repeat of the
     * current one.
     */
    int durationType = 0;
    private PollType pollType;

    /**
     * Builds the fragment with an empty argument bundle; all of its state comes from the shared
     * survey data instead.
     */
    public static SelectDurationFragment newInstance() {

        SelectDurationFragment fragment = new SelectDurationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reuses the shared prev/next menu but hides its fast-forward item on this step.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_prev_next, menu);
        menu.findItem(R.id.fastforward).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.content_select_duration, container, false);


        durationSpinnerValue = view.findViewById(R.id.spinner_value);
        durationSpinner = view.findViewById(R.id.spinner);
        // A one-element array lets the anonymous listener below swap in a new adapter while the
        // captured variable stays effectively final.
        final ArrayAdapter[] finalValueAdapter = {new ArrayAdapter(mContext, android.R.layout.simple_spinner_item, new ArrayList())};
        final ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(mContext, R.array.duration_array, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(spinnerAdapter);
        // Selects the default unit before the listener is attached; the stored unit, if any, is
        // applied further down.
        durationSpinner.setSelection(durationType);
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Runs when the unit spinner reports a selection, including the report that follows
            // setSelection; for a new index it builds a fresh number list rather than editing the
            // old one.
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                if (i == durationType) {
                    // The number list for this type is already in place.
                    return;
                }
                // Record the new unit first, so the list built below and any later Next or Prev
                // save both use it.
                durationType = i;
                ArrayList<Integer> durationList = new ArrayList<>();
                // type 0 counts hours (1-24), otherwise days (1-31)
                if (durationType == 0) {
                    for (int j = 0; j < 24; j++) durationList.add(j + 1);
                } else {
                    for (int j = 0; j < 31; j++) durationList.add(j + 1);
                }
                finalValueAdapter[0] = new ArrayAdapter(mContext, android.R.layout.simple_spinner_item, durationList);
                finalValueAdapter[0].setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                durationSpinnerValue.setAdapter(finalValueAdapter[0]);
                finalValueAdapter[0].notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {

            }
        });

        // Restores the unit saved by an earlier Next or Prev; if reading it throws, the default 0
        // stays.
        if (MessagingApp.getApplication().getAppSurveyData().has(DURATION_TYPE)) {
            try {
                durationType = MessagingApp.getApplication().getAppSurveyData().getInt(DURATION_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Setting the stored index here means the listener's later callback sees i equal to
        // durationType and returns early, so it does not replace the number list and restored
        // number set up below.
        durationSpinner.setSelection(durationType);

        // Same list the listener builds: with a stored unit of 1 this yields the values 1 through
        // 31.
        ArrayList<Integer> durationList = new ArrayList<>();
        if (durationType == 0) {
            for (int i = 0; i < 24; i++) durationList.add(i + 1);
        } else {
            for (int i = 0; i < 31; i++) durationList.add(i + 1);
        }
        ArrayAdapter typeAdapter = new ArrayAdapter<Integer>(mContext, android.R.layout.simple_spinner_item, durationList);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinnerValue = view.findViewById(R.id.spinner_value);
        durationSpinnerValue.setAdapter(typeAdapter);
        typeAdapter.notifyDataSetChanged();

        if (MessagingApp.getApplication().getAppSurveyData().has(Constants.DURATION_NUMBER)) {
            try {
                int number = MessagingApp.getApplication().getAppSurveyData().getInt(Constants.DURATION_NUMBER);
                // Convert the stored value back to its position: a saved 5 selects position 4, the
                // fifth entry.
                durationSpinnerValue.setSelection(number - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Without this, the menu callbacks in this fragment are not invoked.
        setHasOptionsMenu(true);
        return view;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.guidance:
                CADialog guidanceDialog = new CADialog();
                guidanceDialog.setContext(mContext);
                // AD_CAMPAIGN polls get the stream-card help title and text, and every other poll
                // type gets the polling guidance; pollType is already set by onCreate before any
                // menu item can be chosen.
                guidanceDialog.setTitle((pollType.equals(PollType.AD_CAMPAIGN)) ? R.string.stream_card_help_title : R.string.polling_guidance_title);
                guidanceDialog.setMessage(getText((pollType.equals(PollType.AD_CAMPAIGN)) ? R.string.stream_card_help_details : R.string.polling_guidance_details));
                guidanceDialog.setCancelable(true);
                guidanceDialog.setPositiveButton(R.string.got_it, v -> {
                    guidanceDialog.dismiss();
                });
                guidanceDialog.show();
                return true;
            case R.id.next:
                // Stores the selected Integer in the survey JSON and mirrors both values into
                // preferences, where the (int) cast unboxes it; a JSONException is only logged,
                // and the activity still advances afterwards.
                try {
                    MessagingApp.getApplication().getAppSurveyData().put(DURATION_TYPE, durationType);
                    MessagingApp.getApplication().getAppSurveyData().put(DURATION_NUMBER, durationSpinnerValue.getSelectedItem());
                    CAPreferences.setInt(CAPreference.POLL_SAVED_DURATION_TYPE, durationType);
                    CAPreferences.setInt(CAPreference.POLL_SAVED_DURATION_NUMBER, (int) durationSpinnerValue.getSelectedItem());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((SurveyCreatorActivity) (requireActivity())).next();
                return true;
            case R.id.prev:
                // Same saves as Next, but the back navigation sits inside the try, so it happens
                // only when every write completes.
                try {
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.DURATION_TYPE, durationType);
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.DURATION_NUMBER, durationSpinnerValue.getSelectedItem());
                    CAPreferences.setInt(CAPreference.POLL_SAVED_DURATION_TYPE, durationType);
                    CAPreferences.setInt(CAPreference.POLL_SAVED_DURATION_NUMBER, (int) durationSpinnerValue.getSelectedItem());
                    requireActivity().onBackPressed();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The cast expects the survey entry to hold a PollType object; if reading it throws
            // JSONException, ad campaign is assumed.
            pollType = (PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            pollType = PollType.AD_CAMPAIGN;
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here as well as in onResume, so pollType is set before the options menu can be
        // handled.
        try {
            pollType = (PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
            pollType = PollType.AD_CAMPAIGN;

        }
    }
}
