/*
 * Collects up to four interest entries for the survey as rows in a RecyclerView, backed by a list
 * of strings handed to InterestAdapter. The list starts with one blank row and is replaced by the
 * survey JSON's saved interests when present. onResume reloads those interests again when the
 * saved array's text differs from what it last loaded. Next and Prev filter the rows into a
 * JSONArray, store it in the survey JSON and as a string preference, then move through the
 * activity. A theme-tinted overlay with enlarged text sits over the layout.
 */
package com.zenrilor.surveyui.fragments;

import static com.zenrilor.surveyui.common.Constants.INTEREST_LIST;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.adapters.InterestAdapter;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.common.Constants.PollType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectInterestFragment extends CAFragment {

    RecyclerView recyclerView;
    InterestAdapter adapter;
    /**
     * The list given to the adapter; each change to it here is followed by a notify call so the
     * rows redraw.
     */
    ArrayList<String> interestList;
    Button addInterest;
    View comingSoonView;
    CATextView comingSoonText;
    private PollType pollType;
    /**
     * Text of the saved JSONArray that onResume last loaded; null until onResume first loads after
     * the view is created.
     */
    private String loadedInterests;

    public static SelectInterestFragment newInstance() {
        SelectInterestFragment fragment = new SelectInterestFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the shared prev/next menu; unlike the duration step, no item is hidden here.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_prev_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.guidance:
                CADialog guidanceDialog = new CADialog();
                guidanceDialog.setContext(mContext);
                // AD_CAMPAIGN polls get the stream-card help texts, and every other type the
                // polling guidance; pollType is set in onCreate first.
                guidanceDialog.setTitle((pollType.equals(PollType.AD_CAMPAIGN)) ? R.string.stream_card_help_title : R.string.polling_guidance_title);
                guidanceDialog.setMessage(getText((pollType.equals(PollType.AD_CAMPAIGN)) ? R.string.stream_card_help_details : R.string.polling_guidance_details));
                guidanceDialog.setCancelable(true);
                guidanceDialog.setPositiveButton(R.string.got_it, v -> {
                    guidanceDialog.dismiss();
                });
                guidanceDialog.show();
                return true;
            // A JSONException is only logged, and the activity still advances to the next step.
            case R.id.next:
                try {
                    // getDemographicsJSON runs twice, building two equal arrays: one stored as a
                    // JSONArray in the survey JSON, one flattened to text for preferences.
                    MessagingApp.getApplication().getAppSurveyData().put(INTEREST_LIST, getDemographicsJSON());
                    CAPreferences.setString(CAPreference.POLL_SAVED_INTEREST_LIST, getDemographicsJSON().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((SurveyCreatorActivity) (getActivity())).next();
                return true;
            case R.id.prev:
                try {
                    MessagingApp.getApplication().getAppSurveyData().put(INTEREST_LIST, getDemographicsJSON());
                    CAPreferences.setString(CAPreference.POLL_SAVED_INTEREST_LIST, getDemographicsJSON().toString());

                    // Inside the try, so back navigation runs only if both writes succeed.
                    getActivity().onBackPressed();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.content_select_interest, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        interestList = new ArrayList<>();
        // Reset so that the first onResume after this view is created treats the saved array as
        // new, reloads it and records its text.
        loadedInterests = null;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(true);
        adapter = new InterestAdapter(getContext(), interestList);
        recyclerView.setAdapter(adapter);
        addInterest = view.findViewById(R.id.addInterestButton);
        addInterest.setText(R.string.add_interest);
        addInterest.setTypeface(FontManager.getFont(getContext()));
        addInterest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // at most four interests
                if (interestList.size() < 4) {
                    addInterest();
                } else {
                    // At the limit, redraws the fourth row (index 3) and shows the maximum-four
                    // message instead of adding a row.
                    adapter.notifyItemChanged(3);
                    Toast.makeText(getContext(), getString(R.string.you_can_select_max_four_interests), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Start with one blank row; saved interests, if any, replace it just below.
        addInterest();
        if (MessagingApp.getApplication().getAppSurveyData().has(Constants.INTEREST_LIST)) {
            try {
                fetchDemographicsJSON(MessagingApp.getApplication().getAppSurveyData().getJSONArray(Constants.INTEREST_LIST));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        setHasOptionsMenu(true);

        comingSoonView = view.findViewById(R.id.overlay);
        comingSoonView.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        comingSoonText = view.findViewById(R.id.coming_soon_text);
        comingSoonText.setTextSize(30f);
        return view;
    }

    /**
     * Appends an empty entry as a new row for the user to fill; the following notifyDataSetChanged
     * redraws every row.
     */
    void addInterest() {
        interestList.add("");
        adapter.notifyItemInserted(interestList.size());
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps only non-null entries longer than one character, in row order: rows "", "a", "golf"
     * give ["golf"], and an all-blank list gives an empty array.
     */
    JSONArray getDemographicsJSON() {
        JSONArray demographics = new JSONArray();
        for (String s : interestList) {
            if (s != null && s.length() > 1)
                demographics.put(s);
        }
        return demographics;
    }

    void fetchDemographicsJSON(JSONArray array) {
        // An empty saved array leaves the current rows, such as the blank starting row, in place.
        if (array.length() > 0) {
            interestList.clear();
            for (int i = 0; i < array.length(); i++) {
                try {
                    // An element that getString rejects is logged and skipped, so the list can end
                    // up shorter than the array.
                    interestList.add(array.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            pollType = (PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            pollType = PollType.AD_CAMPAIGN;
        }
        // Saved data replaces the rows on screen only when it changed since they were loaded,
        // for example when the summary removed an interest; otherwise unsaved edits are kept.
        if (MessagingApp.getApplication().getAppSurveyData().has(Constants.INTEREST_LIST)) {
            try {
                JSONArray saved = MessagingApp.getApplication().getAppSurveyData().getJSONArray(Constants.INTEREST_LIST);
                // Compared as text, so a saved array with the same entries in the same order
                // counts as unchanged.
                if (!saved.toString().equals(loadedInterests)) {
                    loadedInterests = saved.toString();
                    fetchDemographicsJSON(saved);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Set here as well, so the guidance dialog has a poll type before onResume runs; a
            // failed read falls back to ad campaign.
            pollType = (PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
            pollType = PollType.AD_CAMPAIGN;

        }
    }
}
