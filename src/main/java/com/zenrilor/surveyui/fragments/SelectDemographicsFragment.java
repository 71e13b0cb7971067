/*
 * Collects the target audience for a survey being built and keeps it in step with the app's shared
 * survey JSON. Each criterion is held in a field: an age or income range, a list position, or the
 * ethnicity text. Each criterion's label opens its own dialog. The dialog writes the field and
 * then calls updateDemographicTexts to redraw every label. The "all" checkbox puts every field
 * back to its starting value when checked, and most non-starting choices uncheck it. When the view
 * is created and on resume, fetchDemographicsJSON loads the fields from survey data. Before any
 * menu navigation, getDemographicsJSON writes them back to survey data and to preferences.
 */
package com.zenrilor.surveyui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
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
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.common.Utils;

import io.apptik.widget.MultiSlider;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDemographicsFragment extends CAFragment
{
    /**
     * Starting ranges for age and income. The allCheckBox listener restores these same numbers,
     * and openIncome treats exactly 0 to 7 as the full income range.
     */
    int minAge = 13;
    int maxAge = 80;
    int minIncome = 0;
    int maxIncome = 7;
    /**
     * Each of these is a position in the list shown by that criterion's spinner. Position 0 is the
     * unrestricted choice: it never unchecks the "all" box, and it is the value the reset
     * restores.
     */
    int gender = 0;
    int education = 0;
    int occupation = 0;
    int marital = 0;
    int parental = 0;
    int political = 0;
    /**
     * Position in the geolocation spinner. When it is 0, openGeolocation clears and disables the
     * free-text answer and closes without checking it.
     */
    int geolocation = 0;
    int language = 0;
    /**
     * Free text paired with a non-zero geolocation. It is stored only when Done is pressed with
     * more than two characters, and it is cleared whenever the spinner goes back to position 0.
     */
    private String geolocationAnswer = "";
    /**
     * Label text for ethnicity: either the "all" string or several ethnicity names joined by
     * commas. It is read from the application when the field initializes, so the application
     * object must exist before this fragment is constructed.
     */
    private String ethinicityString = MessagingApp.getApplication().getString(R.string.all);


    /**
     * The layout views here are bound by ButterKnife.bind in onCreateView. The CATextView fields
     * below are looked up by hand instead.
     */
    @BindView(R.id.educationLayout)
    View educationLayout;
    @BindView(R.id.incomeLayout)
    View incomeLayout;
    @BindView(R.id.ethnicityLayout)
    View ethnicityLayout;
    @BindView(R.id.occupationLayout)
    View occupationLayout;
    @BindView(R.id.parentalLayout)
    View parentalLayout;
    @BindView(R.id.maritalLayout)
    View maritalLayout;
    @BindView(R.id.politicalLayout)
    View politicalLayout;
    @BindView(R.id.languageLayout)
    View languageLayout;
    @BindView(R.id.geolocationLayout)
    View geolocationLayout;
    /**
     * Each label shows the current value of one criterion and opens that criterion's dialog when
     * tapped. All of them are assigned in onCreateView, before fetchDemographicsJSON or
     * updateDemographicTexts can write to them.
     */
    CATextView genderButton;
    CATextView ageButton;
    CATextView incomeButton;
    CATextView maritalButton;
    CATextView parentalButton;
    CATextView occupationButton;
    CATextView ethnicityButton;
    CATextView educationButton;
    CATextView politicalButton;
    CATextView geolocationButton;
    CATextView languageButton;
    /**
     * Master "all" checkbox. Checking it resets every criterion. Unchecking it changes no field;
     * the dialogs uncheck it when a narrower choice is made.
     */
    AppCompatCheckBox allCheckBox;
    /**
     * Set in onCreate and again in onResume from survey data. It only chooses which help text the
     * guidance menu item shows.
     */
    private Constants.PollType pollType;


    /**
     * The arguments bundle stays empty because the fragment takes all of its state from the
     * application's survey data, not from arguments.
     */
    public static SelectDemographicsFragment newInstance()
    {
        SelectDemographicsFragment fragment = new SelectDemographicsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The inflated menu provides the next, fastforward, prev and guidance items handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu_prev_next, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The three navigation items all save the current selections before they move, so the next
        // step or a later session sees what was chosen here.
        switch (item.getItemId())
        {
            case R.id.next:
                try
                {
                    // getDemographicsJSON is called twice, which builds two separate but equal
                    // objects. One is put in the in-memory survey data and the other is saved as a
                    // string in preferences.
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.DEMOGRAPHICS_LIST, getDemographicsJSON());
                    CAPreferences.setString(CAPreference.POLL_SAVED_DEMOGRAPHIC_LIST, getDemographicsJSON().toString());

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                ((SurveyCreatorActivity) requireActivity()).next();
                return true;
            case R.id.fastforward:
                try
                {
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.DEMOGRAPHICS_LIST, getDemographicsJSON());
                    CAPreferences.setString(CAPreference.POLL_SAVED_DEMOGRAPHIC_LIST, getDemographicsJSON().toString());

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                ((SurveyCreatorActivity) requireActivity()).goLast(false);
                return true;
            case R.id.prev:
                try
                {
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.DEMOGRAPHICS_LIST, getDemographicsJSON());
                    CAPreferences.setString(CAPreference.POLL_SAVED_DEMOGRAPHIC_LIST, getDemographicsJSON().toString());
                    // For prev, the token balance call and the back press are inside the try. A
                    // JSONException while saving therefore keeps the user on this screen.
                    showTokenBalance(true, false);
                    requireActivity().onBackPressed();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                return true;
            case R.id.guidance:
                CADialog builder = new CADialog();
                builder.setContext(mContext);
                // Ad campaigns get the stream card help texts; every other poll type gets the
                // polling guidance texts.
                builder.setTitle(this.pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.stream_card_help_title : R.string.polling_guidance_title);
                builder.setMessage(getText(this.pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.stream_card_help_details : R.string.polling_guidance_details));
                builder.setCancelable(true);
                // The button only dismisses the help dialog; guidance changes no state.
                builder.setPositiveButton(R.string.got_it, v -> builder.dismiss());
                builder.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must be inflated and bound before any label lookup, because the click
        // listeners and fetchDemographicsJSON below all use these views.
        View v = inflater.inflate(R.layout.content_select_target, container, false);
        ButterKnife.bind(this, v);
        // Each label is wired to its open method. The View passed on is the tapped label, which
        // the open methods do not read.
        genderButton = v.findViewById(R.id.genderButton);
        genderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openGender(v);
            }
        });

        ageButton = v.findViewById(R.id.ageButton);
        ageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openAge(v);
            }
        });
        maritalButton = v.findViewById(R.id.maritalButton);
        maritalButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMarital(v);
            }
        });

        incomeButton = v.findViewById(R.id.incomeButton);
        incomeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openIncome(v);
            }
        });
        parentalButton = v.findViewById(R.id.parentalButton);
        parentalButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openParental(v);
            }
        });
        politicalButton = v.findViewById(R.id.politicalButton);
        politicalButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPolitical(v);
            }
        });
        ethnicityButton = v.findViewById(R.id.ethnicityButton);
        ethnicityButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openEthnicity(v);
            }
        });
        educationButton = v.findViewById(R.id.educationButton);
        educationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openEducation(v);
            }
        });
        occupationButton = v.findViewById(R.id.occupationButton);
        occupationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openOccupation(v);
            }
        });
        geolocationButton = v.findViewById(R.id.geolocationButton);
        geolocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openGeolocation(v);
            }
        });
        languageButton = v.findViewById(R.id.languageButton);
        languageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openLanguage(v);
            }
        });
        allCheckBox = v.findViewById(R.id.checkBoxAll);

        // The checkbox is styled from the app theme and font at runtime, not from the layout.
        allCheckBox.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        allCheckBox.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector());
        allCheckBox.setTypeface(FontManager.getFont(getContext()));
        // Only checking the box does anything. When a dialog calls setChecked(false), this
        // listener fires with false and leaves every field as it is.
        allCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                // These values match the field initializers, so checking "all" returns the screen
                // to its first-open state. The free geolocation text is not cleared here.
                minAge = 13;
                maxAge = 80;
                minIncome = 0;
                maxIncome = 7;
                gender = 0;
                education = 0;
                occupation = 0;
                marital = 0;
                parental = 0;
                political = 0;
                geolocation = 0;
                ethinicityString = getString(R.string.all);
                language = 0;
                updateDemographicTexts();
            }
        });
        // Saved demographics are restored only if survey data already has them. This must come
        // after the label lookups, because fetchDemographicsJSON writes every label.
        if (MessagingApp.getApplication().getAppSurveyData().has(Constants.DEMOGRAPHICS_LIST))
        {
            try
            {
                fetchDemographicsJSON(MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // Enables onCreateOptionsMenu and onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        return v;
    }
    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // The value under POLL_TYPE must be a Constants.PollType object for this cast to work.
            // Only a JSONException, such as a missing key, leads to the AD_CAMPAIGN fallback.
            this.pollType = ((Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE));
        }
        catch (JSONException e)
        {
            this.pollType = Constants.PollType.AD_CAMPAIGN;
        }
        // Reloading on each resume replaces the local fields with what survey data holds. Changes
        // made here reach survey data only through the navigation items.
        if (MessagingApp.getApplication().getAppSurveyData().has(Constants.DEMOGRAPHICS_LIST))
        {
            try
            {
                fetchDemographicsJSON(MessagingApp.getApplication().getAppSurveyData().getJSONObject(Constants.DEMOGRAPHICS_LIST));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            // Reading the poll type here means it is set before the options menu, and so the
            // guidance item, can be used.
            this.pollType = ((Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE));
        }catch (JSONException e)
        {
            e.printStackTrace();
            this.pollType = Constants.PollType.AD_CAMPAIGN;
        }

    }
    /**
     * Builds a new object from the current fields each time. The keys and order match
     * fetchDemographicsJSON, and marital and parental use literal key strings that
     * getDefaultDemographicsJSON and fetchDemographicsJSON repeat exactly.
     */
    public JSONObject getDemographicsJSON()
    {
        JSONObject demographicsObject = new JSONObject();
        try
        {
            demographicsObject.put(Constants.MAX_AGE, maxAge);
            demographicsObject.put(Constants.MIN_AGE, minAge);
            demographicsObject.put(Constants.GENDER, gender);
            demographicsObject.put(Constants.MIN_INCOME, minIncome);
            demographicsObject.put(Constants.MAX_INCOME, maxIncome);
            demographicsObject.put("marital_status", marital);
            demographicsObject.put("parental_status", parental);
            demographicsObject.put(Constants.POLITICAL, political);
            demographicsObject.put(Constants.EDUCATION, education);
            demographicsObject.put(Constants.OCCUPATION, occupation);
            demographicsObject.put(Constants.GEOLOCATION, geolocation);
            demographicsObject.put(Constants.GEOLOCATION_TEXT, geolocationAnswer);
            // Ethnicity comes from the label text, not from ethinicityString. It needs
            // onCreateView to have run, and it reflects whatever updateDemographicTexts or
            // fetchDemographicsJSON last wrote to the label.
            demographicsObject.put(Constants.ETHNICITY_TEXT, ethnicityButton.getText().toString());
            demographicsObject.put(Constants.LANGUAGE, language);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return demographicsObject;
    }

    /**
     * A static version of getDemographicsJSON. It holds the same keys but uses the
     * Constants.Default ranges, position 0 for every list criterion, empty geolocation text and
     * the "all" ethnicity text. It needs neither a fragment instance nor its views.
     */
    public static JSONObject getDefaultDemographicsJSON()
    {
        JSONObject demographicsObject = new JSONObject();
        try
        {
            String ethncity = MessagingApp.getApplication().getString(R.string.all);
            demographicsObject.put(Constants.MAX_AGE, Constants.Default.MAX_AGE);
            demographicsObject.put(Constants.MIN_AGE, Constants.Default.MIN_AGE);
            demographicsObject.put(Constants.GENDER, 0);
            demographicsObject.put(Constants.MIN_INCOME, Constants.Default.MIN_INCOME);
            demographicsObject.put(Constants.MAX_INCOME, Constants.Default.MAX_INCOME);
            demographicsObject.put("marital_status", 0);
            demographicsObject.put("parental_status", 0);
            demographicsObject.put(Constants.POLITICAL, 0);
            demographicsObject.put(Constants.EDUCATION, 0);
            demographicsObject.put(Constants.OCCUPATION, 0);
            demographicsObject.put(Constants.GEOLOCATION, 0);
            demographicsObject.put(Constants.GEOLOCATION_TEXT, "");
            demographicsObject.put(Constants.ETHNICITY_TEXT, ethncity);
            demographicsObject.put(Constants.LANGUAGE, 0);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return demographicsObject;
    }

    /**
     * Reads each key in turn and updates the matching field and its label together. A missing or
     * non-numeric key throws at that point, so fields read earlier are updated and later ones keep
     * their previous values.
     */
    void fetchDemographicsJSON(JSONObject demographicsJSON)
    {
        try
        {
            maxAge = demographicsJSON.getInt(Constants.MAX_AGE);
            minAge = demographicsJSON.getInt(Constants.MIN_AGE);
            // String.format and the MessageFormat used in updateDemographicTexts give the same
            // text for two-digit ages, for example "18 - 65".
            ageButton.setText(String.format("%d - %d", minAge, maxAge));
            gender = demographicsJSON.getInt(Constants.GENDER);
            genderButton.setText(Utils.getGenderText(gender));
            minIncome = demographicsJSON.getInt(Constants.MIN_INCOME);
            maxIncome = demographicsJSON.getInt(Constants.MAX_INCOME);
            incomeButton.setText(Utils.getIncomeText(minIncome, maxIncome));
            marital = demographicsJSON.getInt("marital_status");
            // The stored marital index picks an entry from the list built from
            // R.array.marital_status. An index outside that list throws IndexOutOfBoundsException,
            // which the JSONException handler below does not catch. The application context is
            // used here, whereas updateDemographicTexts uses getContext().
            maritalButton.setText((CharSequence) Utils.getSecondPartAsAList(MessagingApp.getApplication().getApplicationContext(), R.array.marital_status).get(marital));
            parental = demographicsJSON.getInt("parental_status");
            parentalButton.setText((CharSequence) Utils.getSecondPartAsAList(MessagingApp.getApplication().getApplicationContext(), R.array.parental_status).get(parental));
            // Ethnicity is stored and restored as display text, not as an index, so the label
            // shows exactly the saved string.
            ethinicityString = demographicsJSON.getString(Constants.ETHNICITY_TEXT);
            ethnicityButton.setText(ethinicityString);
            political = demographicsJSON.getInt(Constants.POLITICAL);
            politicalButton.setText(Utils.getPoliticalText(political));
            education = demographicsJSON.getInt(Constants.EDUCATION);
            educationButton.setText(Utils.getEducationText(education));
            occupation = demographicsJSON.getInt(Constants.OCCUPATION);
            occupationButton.setText(Utils.getOccupationText(occupation));
            geolocation = demographicsJSON.getInt(Constants.GEOLOCATION);
            // The geolocation index and its free text are read together, because the label is
            // built from both.
            geolocationAnswer = demographicsJSON.getString(Constants.GEOLOCATION_TEXT);
            geolocationButton.setText(Utils.getGeolocationValue(geolocation, geolocationAnswer));
            language = demographicsJSON.getInt(Constants.LANGUAGE);
            languageButton.setText(Utils.getLanguageText(language));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites every label from the fields. Each dialog calls it after a change, so the labels
     * always follow the fields. The fragment must be attached, because the marital and parental
     * lists are resolved through getContext().
     */
    void updateDemographicTexts()
    {
        ageButton.setText(MessageFormat.format("{0} - {1}", minAge, maxAge));
        genderButton.setText(Utils.getGenderText(gender));
        incomeButton.setText(Utils.getIncomeText(minIncome, maxIncome));
        maritalButton.setText((CharSequence) Utils.getSecondPartAsAList(getContext(), R.array.marital_status).get(marital));
        parentalButton.setText((CharSequence) Utils.getSecondPartAsAList(getContext(), R.array.parental_status).get(parental));
        ethnicityButton.setText(ethinicityString);
        politicalButton.setText(Utils.getPoliticalText(political));
        educationButton.setText(Utils.getEducationText(education));
        occupationButton.setText(Utils.getOccupationText(occupation));
        geolocationButton.setText(Utils.getGeolocationValue(geolocation, geolocationAnswer));
        languageButton.setText(Utils.getLanguageText(language));
    }

    /*********
     * Event
     **************/
    public void openGender(View v)
    {

        // Spinner dialogs share one pattern. The Select or Done button has an empty listener and
        // simply closes the dialog, while the spinner listener saves each choice the moment it is
        // made.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_spinner);

        builder.setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        builder.setTitle(getString(R.string.gender));
        builder.setMessage(getString(R.string.select_target_gender));
        // The dialog is shown before findViewById, because its content view exists only after
        // show().
        AlertDialog alert = builder.show();


        Spinner spinner = alert.findViewById(R.id.spinner);

        // The spinner's entries come from Utils.getSecondPartAsAList on the resource array, so the
        // spinner position is the same index that fetchDemographicsJSON and Utils.getGenderText
        // use.
        ArrayAdapter<?> genderAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Utils.getSecondPartAsAList(getContext(), R.array.gender_array)); //selected item will look like a spinner set from XML
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(genderAdapter);
        // The current value is selected before the listener is attached, so the dialog opens on
        // the saved choice.
        spinner.setSelection(gender);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id)
            {
                // A non-zero position unchecks the "all" box. Position 0 saves the unrestricted
                // choice but does not re-check "all".
                gender = position;
                if (position != 0)
                    allCheckBox.setChecked(false);
                updateDemographicTexts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
    }

    public void openMarital(View v)
    {

        // Follows the spinner pattern of openGender, using the marital status list.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_spinner);

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        builder.setTitle(R.string.lbl_marital_status);
        builder.setMessage(getString(R.string.select_target_marital_status));
        AlertDialog alert = builder.show();


        Spinner spinner = alert.findViewById(R.id.spinner);

        ArrayAdapter<?> statusAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Utils.getSecondPartAsAList(getContext(), R.array.marital_status)); //selected item will look like a spinner set from XML
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(statusAdapter);
        // The restored position must be within the marital list, the same list
        // updateDemographicTexts indexes.
        spinner.setSelection(marital);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id)
            {
                // The saved position is also used to look up the label in updateDemographicTexts.
                marital = position;
                if (position != 0)
                    allCheckBox.setChecked(false);
                updateDemographicTexts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

    }

    public void openParental(View v)
    {

        // Follows the spinner pattern of openGender, using the parental status list.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_spinner);

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        builder.setTitle(R.string.lbl_parental_status);
        builder.setMessage(getString(R.string.select_status_children_status));
        AlertDialog alert = builder.show();


        Spinner spinner = alert.findViewById(R.id.spinner);

        ArrayAdapter<?> statusAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Utils.getSecondPartAsAList(getContext(), R.array.parental_status)); //selected item will look like a spinner set from XML
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(statusAdapter);
        // Opens on the saved parental choice so the user sees the current value.
        spinner.setSelection(parental);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id)
            {
                // A non-zero position narrows the audience and so unchecks "all".
                parental = position;
                if (position != 0)
                    allCheckBox.setChecked(false);
                updateDemographicTexts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

    }

    public void openEthnicity(View v)
    {

        // Unlike the spinner dialogs, this dialog keeps its choices in checkboxes and only writes
        // ethinicityString when Done is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_race, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);
        // The checkbox references are captured by the listeners below, so all of them must be
        // found before any listener is set.
        AppCompatCheckBox rbAll = dialogView.findViewById(R.id.rbAll);
        AppCompatCheckBox rbArab = dialogView.findViewById(R.id.rbArab);
        AppCompatCheckBox rbAsian = dialogView.findViewById(R.id.rbAsian);
        AppCompatCheckBox rbBlack = dialogView.findViewById(R.id.rbBlack);
        AppCompatCheckBox rbLatino = dialogView.findViewById(R.id.rbLatino);
        AppCompatCheckBox rbMultiracial = dialogView.findViewById(R.id.rbMultiracial);
        AppCompatCheckBox rbWhite = dialogView.findViewById(R.id.rbWhite);
        AppCompatCheckBox rbOther = dialogView.findViewById(R.id.rbOther);


        // Add action buttons
        builder.setTitle(getString(R.string.ethnicity));
        builder.setMessage(getString(R.string.select_target_ethnicity));
        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Starts from "all". The first checked box replaces that text, and each later one
                // adds "," and its name. With Asian and White checked the result is "<Asian
                // text>,<White text>". Names are always added in this order (Arab, Asian, Black,
                // Latino, Multiracial, Other, White), whatever order they were ticked.
                ethinicityString = getString(R.string.all);
                // When the dialog's own "all" box is checked, the specific boxes are ignored. If
                // no box at all is checked, the text also stays "all".
                if (rbAll.isChecked())
                {
                    ethinicityString = getString(R.string.all);
                } else
                {
                    if (rbArab.isChecked())
                    {
                        // The case-insensitive comparison with the "all" string decides whether
                        // this is the first name (replace) or a later one (append).
                        if (ethinicityString.equalsIgnoreCase(getString(R.string.all)))
                            ethinicityString = Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbArab));
                        else
                            ethinicityString += "," + Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbArab));
                    }
                    if (rbAsian.isChecked())
                    {
                        if (ethinicityString.equalsIgnoreCase(getString(R.string.all)))
                            ethinicityString = Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbAsian));
                        else
                            ethinicityString += "," + Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbAsian));
                    }
                    if (rbBlack.isChecked())
                    {
                        if (ethinicityString.equalsIgnoreCase(getString(R.string.all)))
                            ethinicityString = Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbBlack));
                        else
                            ethinicityString += "," + Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbBlack));
                    }
                    if (rbLatino.isChecked())
                    {
                        if (ethinicityString.equalsIgnoreCase(getString(R.string.all)))
                            ethinicityString = Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbLatino));
                        else
                            ethinicityString += "," + Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbLatino));
                    }
                    if (rbMultiracial.isChecked())
                    {
                        if (ethinicityString.equalsIgnoreCase(getString(R.string.all)))
                            ethinicityString = Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbMultiracial));
                        else
                            ethinicityString += "," + Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbMultiracial));
                    }
                    if (rbOther.isChecked())
                    {
                        if (ethinicityString.equalsIgnoreCase(getString(R.string.all)))
                            ethinicityString = Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbOther));
                        else
                            ethinicityString += "," + Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbOther));
                    }
                    if (rbWhite.isChecked())
                    {
                        if (ethinicityString.equalsIgnoreCase(getString(R.string.all)))
                            ethinicityString = Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbWhite));
                        else
                            ethinicityString += "," + Utils.getEthnicityText(Utils.getEthnicityIndex(R.id.rbWhite));
                    }
                }
                // The new text reaches the label and, through the label, getDemographicsJSON.
                updateDemographicTexts();
            }
        });
        // Keeps the dialog's "all" box exclusive. Checking it clears and disables every specific
        // box; unchecking it enables them again and also clears the master "all" checkbox.
        rbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (!isChecked)
                {
                    allCheckBox.setChecked(false);
                    rbArab.setEnabled(true);
                    rbAsian.setEnabled(true);
                    rbBlack.setEnabled(true);
                    rbLatino.setEnabled(true);
                    rbMultiracial.setEnabled(true);
                    rbWhite.setEnabled(true);
                    rbOther.setEnabled(true);
                } else
                {
                    // This sets the text at once, before Done. Utils.getEthnicityText(0) is the
                    // first entry of the list that Utils.getEthnicityIndex maps the checkbox ids
                    // into.
                    ethinicityString = Utils.getEthnicityText(0);
                    rbArab.setEnabled(false);
                    rbArab.setChecked(false);
                    rbAsian.setEnabled(false);
                    rbAsian.setChecked(false);
                    rbBlack.setEnabled(false);
                    rbBlack.setChecked(false);
                    rbLatino.setEnabled(false);
                    rbLatino.setChecked(false);
                    rbMultiracial.setEnabled(false);
                    rbMultiracial.setChecked(false);
                    rbWhite.setEnabled(false);
                    rbWhite.setChecked(false);
                    rbOther.setEnabled(false);
                    rbOther.setChecked(false);
                }
            }
        });
        // Checking any specific ethnicity immediately unchecks the master "all" checkbox, whether
        // or not Done is pressed afterwards.
        rbArab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    allCheckBox.setChecked(false);
                }
            }
        });
        rbAsian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    allCheckBox.setChecked(false);
                }
            }
        });
        rbBlack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    allCheckBox.setChecked(false);
                }
            }
        });
        rbWhite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    allCheckBox.setChecked(false);
                }
            }
        });
        rbLatino.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    allCheckBox.setChecked(false);
                }
            }
        });
        rbMultiracial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    allCheckBox.setChecked(false);
                }
            }
        });
        rbOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    allCheckBox.setChecked(false);
                }
            }
        });


        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        // create() followed by show() has the same effect as the builder's show() used by the
        // other dialogs. The checkbox listeners are already in place before it appears.
        dialog.show();
    }

    public void openPolitical(View v)
    {

        // Follows the spinner pattern of openGender, using the political list.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_spinner);

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        builder.setTitle(getString(R.string.political_affiliation));
        builder.setMessage(getString(R.string.select_target_political_affiliation));
        AlertDialog alert = builder.show();


        Spinner spinner = alert.findViewById(R.id.spinner);

        ArrayAdapter<?> politicalAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Utils.getSecondPartAsAList(getContext(), R.array.political_array)); //selected item will look like a spinner set from XML
        politicalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(politicalAdapter);
        // Opens on the saved political position, which Utils.getPoliticalText also turns into the
        // label.
        spinner.setSelection(political);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id)
            {
                // The position is saved immediately; Done only closes the dialog.
                political = position;
                if (position != 0)
                    allCheckBox.setChecked(false);
                updateDemographicTexts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

    }

    public void openEducation(View v)
    {

        // Follows the spinner pattern of openGender, using the education list.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_spinner);

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        builder.setTitle(getString(R.string.education));
        builder.setMessage(getString(R.string.select_target_education));
        AlertDialog alert = builder.show();


        Spinner spinner = alert.findViewById(R.id.spinner);

        ArrayAdapter<?> educationAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Utils.getSecondPartAsAList(getContext(), R.array.education_array)); //selected item will look like a spinner set from XML
        educationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(educationAdapter);
        // Opens on the saved education position.
        spinner.setSelection(education);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id)
            {
                // A non-zero position narrows the audience and unchecks "all"; 0 leaves the
                // checkbox alone.
                education = position;
                if (position != 0)
                    allCheckBox.setChecked(false);
                updateDemographicTexts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

    }

    public void openOccupation(View v)
    {

        // Follows the spinner pattern of openGender, using the occupation list.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_spinner);

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        builder.setTitle(getString(R.string.occupation));
        builder.setMessage(getString(R.string.select_target_occupation));
        AlertDialog alert = builder.show();


        Spinner spinner = alert.findViewById(R.id.spinner);

        ArrayAdapter<?> occupationAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Utils.getSecondPartAsAList(getContext(), R.array.occupation_array)); //selected item will look like a spinner set from XML
        occupationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(occupationAdapter);
        // Opens on the saved occupation position.
        spinner.setSelection(occupation);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id)
            {
                // The saved position is turned into the label by Utils.getOccupationText.
                occupation = position;
                if (position != 0)
                    allCheckBox.setChecked(false);
                updateDemographicTexts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

    }

    public void openLanguage(View v)
    {

        // Follows the spinner pattern of openGender, using the language list.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_spinner);

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        builder.setTitle(getString(R.string.language));
        builder.setMessage(getString(R.string.select_target_language));
        AlertDialog alert = builder.show();


        Spinner spinner = alert.findViewById(R.id.spinner);

        ArrayAdapter<?> languageAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Utils.getSecondPartAsAList(getContext(), R.array.language_array)); //selected item will look like a spinner set from XML
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(languageAdapter);
        // Opens on the saved language position.
        spinner.setSelection(language);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id)
            {
                // The position is saved immediately and included in the next getDemographicsJSON.
                language = position;
                if (position != 0)
                    allCheckBox.setChecked(false);
                updateDemographicTexts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

    }

    public void openGeolocation(View v)
    {

        // A spinner paired with a free-text answer. Unlike the other spinner dialogs, Done may
        // refuse to close until the text is valid.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_geolocation);

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        // Not cancelable, so the dialog can only be left through the Done handler installed below.
        builder.setCancelable(false);

        builder.setTitle(getString(R.string.geolocation));
        builder.setMessage(getString(R.string.select_target_geolocation));
        AlertDialog alert = builder.show();
        final EditText answer = alert.findViewById(R.id.geolocationAnswer);
        final AlertDialog dialog = alert;
        // getButton only returns the button after show(). Setting the click listener directly on
        // the button replaces the dialog's own handling, so pressing Done no longer closes the
        // dialog automatically; the code below decides.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With position 0 the dialog closes at once. Any other position unchecks "all"
                // before the text is checked.
                if (geolocation == 0)
                {
                    dialog.dismiss();
                } else
                {
                    allCheckBox.setChecked(false);
                }
                // The answer must be longer than two characters: "AB" is rejected with a snackbar
                // and the dialog stays open, while "ABC" is stored and the dialog closes.
                if (geolocation != 0 && answer.getText().toString().length() > 2)
                {
                    geolocationAnswer = answer.getText().toString();
                    dialog.dismiss();
                } else if (geolocation != 0)
                {
                    Snackbar.make(answer, getString(R.string.please_enter_valid_value_for_option), Snackbar.LENGTH_SHORT).show();
                }
                // Labels are redrawn on every press, including a rejected one. The label then
                // shows the new position with the last accepted text.
                updateDemographicTexts();
            }
        });
        // The box is filled with the last accepted answer before the spinner is set up.
        answer.setText(geolocationAnswer);

        Spinner spinner = alert.findViewById(R.id.spinner);

        // This adapter reads R.array.geolocation_array directly rather than through
        // Utils.getSecondPartAsAList, so its positions are the raw entries of that array.
        ArrayAdapter<CharSequence> geolocationAdapter = ArrayAdapter.createFromResource(getContext(), R.array.geolocation_array, android.R.layout.simple_spinner_item); //selected item will look like a spinner set from XML
        geolocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(geolocationAdapter);
        spinner.setSelection(geolocation);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id)
            {
                // The position is saved as soon as it changes, before Done. Position 0 also clears
                // the stored answer and disables the text box.
                geolocation = position;
                if (position == 0)
                {
                    geolocationAnswer = "";
                    answer.setText("");
                    answer.setEnabled(false);
                } else
                {
                    answer.setEnabled(true);

                }
                // Position 3 switches the box to a numeric keyboard and every other position uses
                // plain text. The typed text itself is kept.
                if (position == 3)
                {
                    answer.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else
                {
                    answer.setInputType(InputType.TYPE_CLASS_TEXT);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

    }

    public void openAge(View v)
    {

        // A dialog with a two-thumb slider. Both ends of the range are saved live while thumbs
        // move, and Select only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_age);

        builder.setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        builder.setTitle(getString(R.string.age));
        builder.setMessage(getString(R.string.select_target_age_range));
        // The result is typed as AppCompatDialog because only findViewById is needed from it.
        AppCompatDialog alert = builder.show();

        MultiSlider multiSlider = alert.findViewById(R.id.multiSlider);

        // Thumb 0 is the minimum and thumb 1 the maximum. They are set from the fields before the
        // listener is attached, so this first placement does not write back or touch "all".
        multiSlider.getThumb(0).setValue(minAge);
        multiSlider.getThumb(1).setValue(maxAge);

        final TextView tv = alert.findViewById(R.id.sliderText);
        tv.setText(minAge + " - " + maxAge);
        multiSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener()
        {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb,
                                       int thumbIndex, int value)
            {
                // Any thumb index other than 0 is treated as the maximum.
                if (thumbIndex == 0)
                {
                    minAge = value;
                } else
                {
                    maxAge = value;
                }
                // Clears the All box whenever the range is anything other than the full 13–80.
                if (minAge != Constants.Default.MIN_AGE || maxAge != Constants.Default.MAX_AGE)
                {
                    allCheckBox.setChecked(false);
                }
                // The slider caption uses the same "min - max" form as the age label.
                tv.setText(minAge + " - " + maxAge);
                updateDemographicTexts();
            }
        });

    }

    public void openIncome(View v)
    {

        // Follows the age dialog pattern, but for the income range. Both the caption and the label
        // come from Utils.getIncomeText.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_income);

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        builder.setTitle(getString(R.string.income));
        builder.setMessage(getString(R.string.select_target_income_range));
        AppCompatDialog alert = builder.show();

        MultiSlider multiSlider = alert.findViewById(R.id.multiSlider);

        // Thumbs are placed at the saved income ends before the listener is attached.
        multiSlider.getThumb(0).setValue(minIncome);
        multiSlider.getThumb(1).setValue(maxIncome);

        final TextView tv = alert.findViewById(R.id.sliderText);
        tv.setText(Utils.getIncomeText(minIncome, maxIncome));
        multiSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener()
        {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb,
                                       int thumbIndex, int value)
            {
                if (thumbIndex == 0)
                {
                    minIncome = value;
                    // Only the exact range 0 to 7, the same values as the field initializers and
                    // the "all" reset, leaves the "all" box alone. For example, moving the minimum
                    // to 2 unchecks it.
                    if (minIncome != 0 || maxIncome != 7)
                    {
                        allCheckBox.setChecked(false);
                    }
                }
                // The second thumb sets the maximum and applies the same full-range test.
                if (thumbIndex == 1)
                {
                    maxIncome = value;
                    if (maxIncome != 7 || minIncome != 0)
                    {
                        allCheckBox.setChecked(false);
                    }
                }
                // The caption and the main label are both refreshed on every thumb move.
                tv.setText(Utils.getIncomeText(minIncome, maxIncome));
                updateDemographicTexts();
            }
        });

    }
}
