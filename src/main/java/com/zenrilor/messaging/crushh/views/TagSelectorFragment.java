/*
 * Shows and edits the tags stored for one contact's phone number: relationship type and subtype,
 * gender, age, and custom labels with optional date stamps. Stored values are read through
 * TagDataHandler, and makeSelection checks the matching buttons while autoSelect is raised. User
 * changes go back out through TagDataHandler.publishValues and publishTimestampValues. buildLayout
 * regenerates the gender and subtype buttons each time, giving them fresh view ids and rebuilding
 * the maps that translate between those ids and tag keys. Custom labels are written straight to
 * ContactsDatabase. The fragment registers as a TagDataHandler listener, and each tagDataUpdated
 * call re-runs makeSelection and reloads the label list.
 */
package com.zenrilor.messaging.crushh.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.labels.LabelsFragment;
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.LabelToggleView;
import com.zenrilor.messaging.ui.view.MAEmojiEditText;
import com.zenrilor.messaging.ui.view.RadioGroupPlus;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.MySeekBar;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The host context must implement OnFragmentInteractionListener, because onAttach throws
 * otherwise.
 */
public class TagSelectorFragment extends CAFragment implements TagDataHandler.TagDataListener {

    /**
     * The main layout
     */
    private LinearLayout relationshipFullLayout;

    /**
     * Relationship layout stuff
     */
    private RadioGroupPlus relationshipTypeGroup;
    /**
     * getCurType looks up the checked type button inside this layout to turn its id back into a
     * type key.
     */
    private FlexboxLayout relationshipTypeLayout;
    /**
     * This holds only the subtype buttons that buildLayout inflates, and it is emptied on every
     * rebuild.
     */
    private FlexboxLayout relationshipSubtypeLayout;
    private RadioGroupPlus relationshipSubtypeGroup;
    private ImageButton tagsHelp;

    /**
     * Gender layout stuff
     */
    private FlexboxLayout genderLayout;

    /**
     * Custom tag layout stuff
     */
    ConstraintLayout addLabelLayout;
    ImageButton addLabelButton;
    CATextView addLabelText;
    MAEmojiEditText editLabelText;
    ImageButton confirmLabelButton;
    CATextView addDateTimeCustomTags;
    CATextView addDateTimeRelationType;
    CATextView addDateTimeRelationSubtype;
    private CATextView advEdit;
    /**
     * When true, the label editor is open and the next add click saves the typed label. When
     * false, the next click opens the editor. toggleText flips this flag and the matching views.
     */
    boolean isEditing;

    /**
     * Mystery boi layout stuff
     */
    private Button desiredRelationshipSoon;

    /**
     * Bottom layout stuff
     */
    private RadioGroupPlus genderGroup;
    /**
     * Progress is stored as age minus 13, so with a max of 67 the bar covers ages 13 to 80.
     */
    private MySeekBar ageBar;
    private LabelToggleView labels;


    /**
     * This is set from getMContext in onCreateView. It backs the date dialogs, timestamp
     * formatting and some database access.
     */
    private CACompatActivity mContext;
    /**
     * This is the formatted number from the arguments, swapped for TagDataHandler.userPhone when
     * the two compare equal. It stays null when there are no arguments, and then makeSelection and
     * the label list do nothing.
     */
    private String number;

    /**
     * This is raised while makeSelection sets widgets in code, so the change listeners and
     * buildLayout skip publishing values the user did not pick.
     */
    private boolean autoSelect = false;
    private int contrastedColor = Color.WHITE;

    public TagSelectorFragment() {

    }

    /**
     * Only the contact's number is passed on, under the key that onCreateView reads back.
     */
    public static TagSelectorFragment newInstance(Contact contact) {
        Bundle args = new Bundle();
        args.putString("EXTRA_CONTACT_NUMBER", contact.getNumber());
        TagSelectorFragment fragment = new TagSelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getMContext();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tag_selector, container, false);

        // Radio backgrounds, the age bar and the soon button are tinted with this colour, derived
        // from the theme colour.
        contrastedColor = ColorUtils.autoContrast(ThemeManager.getThemeColor(), .0675f);
        /**
         * Bind UI variables
         */
        relationshipFullLayout = view.findViewById(R.id.relationship_layout);
        relationshipTypeGroup = view.findViewById(R.id.relation_type_group);
        relationshipTypeLayout = view.findViewById(R.id.relationship_type_layout);
        relationshipSubtypeLayout = view.findViewById(R.id.relationship_subtype_layout);
        relationshipSubtypeGroup = view.findViewById(R.id.relationship_subtype_group);
        tagsHelp = view.findViewById(R.id.tag_select_help);
        tagsHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactDetailsActivity.showTagsHelp(mContext);
            }
        });
        tagsHelp.setColorFilter(ThemeManager.getThemeColor());
        genderLayout = view.findViewById(R.id.gender_layout);
        addLabelLayout = view.findViewById(R.id.add_label_layout);
        addLabelButton = view.findViewById(R.id.add_label);
        addLabelText = view.findViewById(R.id.add_label_text);
        addDateTimeCustomTags = view.findViewById(R.id.add_date_timestamp_event_custom_tags);
        addDateTimeRelationType = view.findViewById(R.id.add_date_timestamp_event_relation_type);
        addDateTimeRelationSubtype = view.findViewById(R.id.add_date_timestamp_event_relation_subtype);
        editLabelText = view.findViewById(R.id.edit_label_text);
        confirmLabelButton = view.findViewById(R.id.confirm_label);
        advEdit = view.findViewById(R.id.adv_edit);
        desiredRelationshipSoon = view.findViewById(R.id.coming_soon);

        configureLabelAdder();
        configureLabelTimestamp();

        genderGroup = view.findViewById(R.id.gender_group);
        ageBar = view.findViewById(R.id.age_bar);
        // With the +13 offset used by the listener below, this bar spans ages 13 to 80.
        ageBar.setMax(67);
        // Under the same offset, a default progress of 34 corresponds to age 47.
        ageBar.setDefaultProgress(34);
        ageBar.getThumb().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
        ageBar.getProgressDrawable().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
        ageBar.progressTag(true);
        labels = view.findViewById(R.id.labels_list);

        // Checking a type rebuilds the subtype buttons for it. buildLayout also publishes
        // relation_status unless autoSelect is raised.
        relationshipTypeGroup.setOnCheckedChangeListener((group, checkedId) -> buildLayout());
        desiredRelationshipSoon.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
        desiredRelationshipSoon.setTextColor(ThemeManager.getTextOnColorSecondary());


        // This styles the radio buttons already in the inflated layout. Buttons that buildLayout
        // inflates later are tinted there instead.
        findRadioButtons((ViewGroup) view);

        Bundle b = getArguments();
        if (b != null) {
            number = CrushhUtils.getFormattedNumber(b.getString("EXTRA_CONTACT_NUMBER"));
            // For the user's own number, number is replaced with the exact userPhone string. Later
            // equality checks against userPhone then succeed, which selects the thread id -10
            // instead of a thread lookup.
            if (PhoneNumberUtils.compare(view.getContext(), number, TagDataHandler.userPhone)) {
                number = TagDataHandler.userPhone;
                relationshipFullLayout.setVisibility(View.GONE);
            }
            TagDataHandler.addListener(this);
        }
        // The subtype, gender and age listeners are attached only after this call, so the initial
        // programmatic checks cannot publish through them. The type listener, attached earlier, is
        // held back by autoSelect.
        makeSelection();

        /**
         * Assign Listeners
         */
        relationshipSubtypeGroup.setOnCheckedChangeListener(new RadioGroupPlus.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroupPlus group, int checkedId) {
                if (autoSelect) return;
                if (checkedId == -1) {
                    return;
                } else {
                    // The map is keyed by the generated id of the current build. The first item of
                    // the pair is the tag key that gets published.
                    if (idToPair.get(checkedId) != null) {
                        TagDataHandler.publishValues(new Pair<>("relation_status_subtype", idToPair.get(checkedId).first));
                    }
                }
            }
        });
        genderGroup.setOnCheckedChangeListener(new RadioGroupPlus.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroupPlus group, int checkedId) {
                if (autoSelect) return;
                if (checkedId == -1) {
                    return;
                } else {
                    if (idToGender.get(checkedId) != null) {
                        TagDataHandler.publishValues(new Pair<>("gender", idToGender.get(checkedId).first));
                    }
                }
            }
        });
        ageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (autoSelect) return;
                // The progress is turned back into an age, so progress 0 publishes "13" and
                // progress 67 publishes "80".
                TagDataHandler.publishValues(new Pair<>("age", String.valueOf(progress + 13)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // The label list is loaded only once a number is known. tagDataUpdated reloads it later.
        if (number != null && !number.isEmpty()) {
            labels.setData(number);
        }


        return view;
    }

    /**
     * This holds the date chosen in the picker. It is shared by the picker callback,
     * timeStampEvent and the custom label save, and each date row resets it to now before opening
     * the dialog.
     */
    Calendar myCalendar;

    /**
     * Wires the three date rows to a single DatePickerDialog callback. hasTimeStampChangedFrom
     * records which row opened the picker, so the callback knows which tag to stamp and which text
     * to update.
     */
    private void configureLabelTimestamp() {
        myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

            private void updateLabel() {
                // 0 is the relationship type row and 1 is the subtype row; both are stored at
                // once. 2 is the custom label row, which only shows the date here; the
                // addLabelButton handler stores it when the label is saved.
                switch (hasTimeStampChangedFrom) {
                    case 0:
                        // The user's own number has no conversation thread, so -10 is used instead
                        // of a thread id.
                        long cid = !number.equals(TagDataHandler.userPhone) ? Utils.getThreadId(getContext(), number) : -10;
                        timeStampEvent(cid, number, "relation_status");
                        addDateTimeRelationType.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, myCalendar));
                        break;
                    case 1:
                        long cid1 = !number.equals(TagDataHandler.userPhone) ? Utils.getThreadId(getContext(), number) : -10;
                        timeStampEvent(cid1, number, "relation_status_subtype");
                        addDateTimeRelationSubtype.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, myCalendar));
                        break;
                    case 2:
                        addDateTimeCustomTags.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, myCalendar));
                        break;
                }
                // The value is reset to -1, which matches no case, until a row is tapped again.
                hasTimeStampChangedFrom = -1;
            }

        };

        addDateTimeRelationType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar = Calendar.getInstance();
                new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                // show() does not run the callback at once. The row index set here is therefore in
                // place before onDateSet reads it.
                hasTimeStampChangedFrom = 0;
            }
        });
        addDateTimeRelationSubtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar = Calendar.getInstance();
                new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                hasTimeStampChangedFrom = 1;
            }
        });
        addDateTimeCustomTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar = Calendar.getInstance();
                new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                hasTimeStampChangedFrom = 2;
            }
        });
    }

    /**
     * Finds the label for the tag's current value for this number. If none exists, for example
     * because no relation status is chosen yet, nothing is stored. Otherwise it stamps that
     * label's link to the thread with the picked date and publishes the refreshed timestamp for
     * the tag.
     */
    private void timeStampEvent(long cid, String number, String tag) {
        ContactsDatabase db = new ContactsDatabase(mContext);
        Label l = db.getTag(tag, db.getValueForKey(tag, number));
        if(l==null) return;
        db.timeStampLabelThread(cid, l.getLabelId(), myCalendar.getTimeInMillis());
        TagDataHandler.publishTimestampValues(new Pair<>(tag, db.getTimestampTagsEvent(number, tag, true)));
    }

    /**
     * Sets up the custom label editor. The layout, add text, confirm button and keyboard Done
     * action all route to addLabelButton, so saving and toggling happen in one handler.
     */
    private void configureLabelAdder() {
        addLabelButton.setColorFilter(ThemeManager.getBackgroundColor());
        addLabelButton.setBackgroundColor(ThemeManager.getColor());
        confirmLabelButton.setColorFilter(ThemeManager.getBackgroundColor());
        confirmLabelButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        addLabelLayout.setOnClickListener(v -> addLabelButton.callOnClick());
        addLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks within 1000 ms of the previous one are ignored. mLastClick starts at 0,
                // so the first click always passes.
                if (System.currentTimeMillis() - mLastClick < 1000) {
                    return;
                }
                mLastClick = System.currentTimeMillis();
                if (isEditing) {
                    if (editLabelText.getText().toString().isEmpty()) {
                        Toast.makeText(view.getContext(), getString(R.string.please_enter_label_name), Toast.LENGTH_SHORT).show();
                    } else {
                        // The thread id is -10 for the user's own number, as in the timestamp
                        // code.
                        long cid = number.equals(TagDataHandler.userPhone) ? -10 : Utils.getThreadId(getContext(), number);
                        ContactsDatabase db = new ContactsDatabase(view.getContext());
                        // The new label is created, hidden, and then linked to this contact's
                        // thread.
                        long labelId = db.addLabel(new Label(editLabelText.getText().toString()));
                        db.hideLabel(labelId);
                        db.labelThread(cid, labelId);
                        // When the synced flag is set, all label ids on the thread are pushed as a
                        // comma-joined string. For example, ids 3 and 7 become "3,7", and null is
                        // sent when there are none.
                        if(CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)){
                           List<Long> labelIds = db.getLabelIdsFromThread(cid);
                           String joinLabels = null;
                           if(!labelIds.isEmpty()){
                               joinLabels = TextUtils.join(",", labelIds);
                           }
                           DataSource.INSTANCE.updateConversationLabels(view.getContext(),cid, joinLabels);
                        }
                        // The date text is filled only if a date was picked during this edit.
                        // toggleText clears it when the editor closes, so an old date is not
                        // reused.
                        if (!addDateTimeCustomTags.getText().toString().isEmpty()) {
                            db.timeStampLabelThread(cid, labelId, myCalendar.getTimeInMillis());
                            TagDataHandler.publishTimestampValues(new Pair<>(editLabelText.getText().toString(), db.getTimestampTagsEvent(number, editLabelText.getText().toString(), false)));
                        }
                        SlidingTabsFragment instance = SlidingTabsFragment.getInstance();
                        if (instance != null) {
                            instance.updateTabs();
                        }
                        // The list and selections are refreshed first. toggleText then runs with
                        // isEditing true, which closes the editor and clears its fields.
                        labels.setData(number);
                        tagDataUpdated();
                        toggleText();
                    }
                } else {
                    toggleText();
                }
            }
        });
        confirmLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addLabelButton.callOnClick();
            }
        });
        addLabelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addLabelButton.callOnClick();
            }
        });

        editLabelText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editLabelText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editLabelText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is also accepted so a plain Enter key saves. Resetting mLastClick first
                // lets the save pass the 1000 ms click guard.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    mLastClick = 0;
                    addLabelButton.callOnClick();
                    return true;
                }
                return false;
            }
        });


        advEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                // The labels dialog gets the same thread id rule: -10 for the user's own number,
                // otherwise the contact's thread.
                LabelsFragment newFragment = LabelsFragment.Companion.newInstance(TextUtils.equals(number, TagDataHandler.userPhone) ? -10 : Utils.getThreadId(getContext(), number));
                newFragment.show(ft, "labels");
                newFragment.setListener(new LabelsFragment.OnFragmentInteractionListener() {
                    @Override
                    public void onFragmentInteraction(Long labelId) {
                        tagDataUpdated();
                        // When the dialog reports a real label id, meaning neither null nor -1,
                        // that label is hidden. The selection and tabs are refreshed in every
                        // case.
                        if (labelId != null && labelId != -1) {
                           ContactsDatabase db = new ContactsDatabase(mContext);
                           db.hideLabel(labelId);
                        }
                        SlidingTabsFragment instance = SlidingTabsFragment.getInstance();
                        if (instance != null) {
                            instance.updateTabs();
                        }
                    }
                });
            }
        });
    }

    private long mLastClick;

    /**
     * Flips the label editor between open and closed. Closing clears the typed name and the date
     * text and hides the keyboard. Opening focuses the text field and asks for the keyboard.
     */
    private void toggleText() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (isEditing) {
            isEditing = false;
            editLabelText.setText("");
            addDateTimeCustomTags.setText("");
            editLabelText.setVisibility(View.GONE);
            addDateTimeCustomTags.setVisibility(View.GONE);
            confirmLabelButton.setVisibility(View.GONE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editLabelText.getWindowToken(), 0);
            }
            addLabelText.setVisibility(View.VISIBLE);
        } else {
            isEditing = true;
            editLabelText.setVisibility(View.VISIBLE);
            confirmLabelButton.setVisibility(View.VISIBLE);
            addDateTimeCustomTags.setVisibility(View.VISIBLE);
            // Opening the editor resets the input type to text with capitalised sentences,
            // replacing the raw type set in configureLabelAdder.
            editLabelText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editLabelText.requestFocus();
            if (imm != null) {
                imm.showSoftInput(editLabelText, InputMethodManager.SHOW_IMPLICIT);
            }
            addLabelText.setVisibility(View.GONE);
        }
    }


    /**
     * -1 means no date row is waiting. Otherwise it holds the index (0, 1 or 2) that updateLabel
     * switches on.
     */
    private int hasTimeStampChangedFrom = -1;

    /**
     * Walks the view tree depth first. Each RadioButton gets the contrast tint, the button font
     * and a text colour based on whether it is checked. Each RadioGroupPlus is given its checked
     * and unchecked text colours. The method recurses into every ViewGroup, including the groups
     * themselves.
     */
    public void findRadioButtons(ViewGroup rootView) {
        int childCount = rootView.getChildCount();
        View v;
        for (int x = 0; x < childCount; x++) {
            v = rootView.getChildAt(x);
            if (v instanceof RadioButton) {
                v.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
                RadioButton radioButton = (RadioButton) v;
                radioButton.setTypeface(FontManager.getFont(getContext(), FontManager.TEXT_TYPE_BUTTON));
                radioButton.setTextColor(radioButton.isChecked() ? ThemeManager.getTextOnColorPrimary() : ThemeManager.getTextOnBackgroundPrimary());
            }
            if (v instanceof RadioGroupPlus) {
                RadioGroupPlus radioGroupPlus = (RadioGroupPlus) v;
                radioGroupPlus.setUncheckedTextColor(ThemeManager.getTextOnBackgroundPrimary());
                radioGroupPlus.setCheckedTextColor(ThemeManager.getTextOnColorPrimary());
            }
            if (v instanceof ViewGroup) {
                findRadioButtons((ViewGroup) v);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The interface declares no methods, so this check only requires the host to implement it.
        if (context instanceof OnFragmentInteractionListener) {

        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    public interface OnFragmentInteractionListener {

    }

    @Override
    public void tagDataUpdated() {
        makeSelection();
        labels.setData(number);
    }

    /**
     * Removes the generated buttons and swaps in new, empty id maps, so ids from an earlier build
     * stop resolving. Gender buttons are always rebuilt. Subtype buttons are rebuilt only when a
     * type is checked, and after that relation_status is published unless autoSelect is raised.
     */
    private void buildLayout() {
        relationshipSubtypeLayout.removeAllViewsInLayout();
        genderLayout.removeAllViewsInLayout();
        String curType = getCurType();
        idToPair = new ArrayMap<>();
        idToGender = new ArrayMap<>();
        keyToId = new ArrayMap<>();
        genderToId = new ArrayMap<>();
        List<Pair<String, String>> genders = TagDataHandler.getGenders();

        for (int i = 0; i < genders.size(); i++) {
            View v = getLayoutInflater().inflate(R.layout.radio_button_subtype, null);
            View RadioButtonSubtype = v.findViewById(R.id.radio_btn);
            RadioButtonSubtype.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
            RadioButton radioButton = (RadioButton) RadioButtonSubtype;
            // The display text is the pair's second item with its first letter upper-cased, so
            // "friend" shows as "Friend".
            radioButton.setText(genders.get(i).second.substring(0, 1).toUpperCase() + genders.get(i).second.substring(1));
            radioButton.setTypeface(FontManager.getFont(getContext(), FontManager.TEXT_TYPE_BUTTON));
            genderLayout.addView(v);
            // Two maps are filled in both directions. The generated id leads to the pair for the
            // change listener, and the key leads to the id for makeSelection.
            idToGender.put(generateId(RadioButtonSubtype), genders.get(i));
            genderToId.put(genders.get(i).first, RadioButtonSubtype.getId());
        }

        genderLayout.invalidate();
        // The group is told about the new buttons so that checking and clearing reach them.
        genderGroup.updateViews(genderLayout);

        // With no type checked, the subtype layout stays empty and nothing is published.
        if (relationshipTypeGroup.getCheckedRadioButtonId() == -1 || curType.isEmpty())
            return;

        List<Pair<String, String>> relationshipStatusSubtypes = TagDataHandler.getRelationshipSubtypes(curType);
        for (int i = 0; i < relationshipStatusSubtypes.size(); i++) {
            View v = getLayoutInflater().inflate(R.layout.radio_button_subtype, null);
            View RadioButtonSubtype = v.findViewById(R.id.radio_btn);
            RadioButtonSubtype.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
            RadioButton radioButton = (RadioButton) RadioButtonSubtype;
            radioButton.setText(relationshipStatusSubtypes.get(i).second.substring(0, 1).toUpperCase() + relationshipStatusSubtypes.get(i).second.substring(1));
            radioButton.setTypeface(FontManager.getFont(getContext(), FontManager.TEXT_TYPE_BUTTON));
            relationshipSubtypeLayout.addView(v);
            idToPair.put(generateId(RadioButtonSubtype), relationshipStatusSubtypes.get(i));
            keyToId.put(relationshipStatusSubtypes.get(i).first, RadioButtonSubtype.getId());
        }

        relationshipSubtypeLayout.invalidate();
        relationshipSubtypeGroup.updateViews(relationshipSubtypeLayout);
        if(autoSelect) return;

        if(!getCurType().isEmpty()){
            TagDataHandler.publishValues(new Pair<>("relation_status", getCurType()));
        }
    }

    Map<Integer, Pair<String, String>> idToPair = new ArrayMap<>();
    Map<Integer, Pair<String, String>> idToGender = new ArrayMap<>();
    Map<String, Integer> keyToId = new ArrayMap<>();
    Map<String, Integer> genderToId = new ArrayMap<>();

    /**
     * Gives the view a freshly generated id, so repeated inflations of the same layout do not
     * share an id.
     */
    private static Integer generateId(View v) {
        int id = View.generateViewId();
        v.setId(id);
        return id;
    }

    /**
     * Reads the stored relation status, subtype, gender, age and the two relation timestamps, then
     * sets the widgets to match. A stored timestamp of 0 leaves the date text unchanged.
     */
    public void makeSelection() {
        autoSelect = true;
        ContactsDatabase db = new ContactsDatabase(getContext());
        if (number == null || number.isEmpty())
            return;

        String relationshipStatus = TagDataHandler.getValueForKey("relation_status", number);
        long relationTimeStamp = TagDataHandler.getTimestampEventForKey("relation_status", number, true);
        String relationshipStatusSubtype = TagDataHandler.getValueForKey("relation_status_subtype", number);
        long relationSubtypeTimeStamp = TagDataHandler.getTimestampEventForKey("relation_status_subtype", number, true);

        String gender = TagDataHandler.getValueForKey("gender", number);
        String age = TagDataHandler.getValueForKey("age", number);

        Calendar myCalendar = Calendar.getInstance();
        // 0 means no timestamp event is stored
        if (relationTimeStamp != 0L) {
            myCalendar.setTimeInMillis(relationTimeStamp);
            addDateTimeRelationType.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, myCalendar));
        }

        if (relationSubtypeTimeStamp != 0L) {
            myCalendar.setTimeInMillis(relationSubtypeTimeStamp);
            addDateTimeRelationSubtype.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, myCalendar));
        }


        // selectRelationshipType runs buildLayout, so the subtype buttons and keyToId exist before
        // selectSubtype looks the subtype up.
        if (relationshipStatus != null && !relationshipStatus.isEmpty()) {
            List<Pair<String, String>> relationshipStatusSubtypes = TagDataHandler.getRelationshipSubtypes(relationshipStatus);
            selectRelationshipType(relationshipStatus);
            if (relationshipStatusSubtype != null && !relationshipStatusSubtype.isEmpty()) {
                selectSubtype(relationshipStatusSubtype);
            } else {
                relationshipSubtypeGroup.clearCheck();
            }
        } else {
            relationshipTypeGroup.clearCheck();
            relationshipSubtypeGroup.clearCheck();
        }
        if (gender != null && !gender.isEmpty()) {
            selectGender(gender);
        } else {
            genderGroup.clearCheck();
        }
        if (age != null && !age.isEmpty()) {
            // A stored age is converted back to progress, so "25" becomes 12.
            ageBar.setProgress(Integer.parseInt(age) - 13);
        }
        autoSelect = false;
    }

    /**
     * When the key is not in the current map, the layout is rebuilt once and the lookup retried.
     * If it is still missing, the subtype group is left unchanged.
     */
    private void selectSubtype(String subtype) {
        Integer id = keyToId.get(subtype);
        if (id != null) {
            relationshipSubtypeGroup.check(id);
        } else {
            buildLayout();
            id = keyToId.get(subtype);
            if (id != null) {
                relationshipSubtypeGroup.check(id);
            }
        }
    }

    /**
     * An unknown type, with getTypeId returning 0, clears the type group. buildLayout then runs in
     * every case, rebuilding the genders and stopping before the subtypes because nothing is
     * checked.
     */
    public void selectRelationshipType(String type) {
        int id = getTypeId(type);
        if (id != 0){
            relationshipTypeGroup.check(id);
        } else {
            relationshipTypeGroup.clearCheck();
        }
        buildLayout();
    }

    private void selectGender(String gender) {
        Integer id = genderToId.get(gender);
        if (id != null) {
            genderGroup.check(id);
        } else {
            genderGroup.clearCheck();
        }
    }


    /**
     * Maps a stored type key to its fixed button id, and returns 0 for anything else. getCurType
     * is the inverse, so both must list the same keys.
     */
    private int getTypeId(String type) {
        switch (type) {
            case "business":
                return R.id.business_btn;
            case "friend":
                return R.id.friend_btn;
            case "family":
                return R.id.family_btn;
            case "romantic":
                return R.id.romantic_btn;
            case "professional":
                return R.id.professional_btn;
        }
        return 0;
    }

    private String getCurType() {
        if (relationshipTypeGroup.getCheckedRadioButtonId() == -1) return "";
        // The button found in relationshipTypeLayout has the checked id, so the switch runs on
        // that id. An id outside the five cases gives "".
        switch (relationshipTypeLayout.findViewById(relationshipTypeGroup.getCheckedRadioButtonId()).getId()) {
            case R.id.business_btn:
                return "business";
            case R.id.friend_btn:
                return "friend";
            case R.id.family_btn:
                return "family";
            case R.id.romantic_btn:
                return "romantic";
            case R.id.professional_btn:
                return "professional";
        }
        return "";
    }
}
