/*
 * Shows a full-screen dialog for tagging one contact, given by phone number, with a relationship
 * type and subtype, gender, age and custom labels, plus optional dates for the relationship fields
 * and custom tags. onCreateView binds the views, sets up the label adder and the date pickers,
 * loads stored values through makeSelection, and attaches listeners that send each user choice to
 * TagDataHandler.publishValues. The fragment registers with TagDataHandler, so tagDataUpdated
 * re-applies stored values; it unregisters in onDestroyView. While makeSelection applies stored
 * values, autoSelect is raised so the listeners do not publish those values back. buildLayout
 * rebuilds the gender and subtype buttons with generated ids and keeps maps between ids and keys.
 */
package com.zenrilor.messaging.crushh.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.crushh.utillities.TagSelectorHelperKt;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.ui.base.CACompatActivity;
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
 * Implements TagDataListener so that outside changes to the contact's tags can refresh the
 * selections shown here.
 */
public class TagSelectorFragment2 extends DialogFragment implements TagDataHandler.TagDataListener {
    private LinearLayout relationshipFullLayout;
    private RadioGroupPlus relationshipTypeGroup;
    private ImageButton tagsHelp;
    private FlexboxLayout relationshipSubtypeLayout;
    private FlexboxLayout genderLayout;
    private RadioGroupPlus relationshipSubtypeGroup;
    private RadioGroupPlus genderGroup;
    private MySeekBar ageBar;
    private LabelToggleView labels;
    private String number;

    /**
     * True only while makeSelection runs. The subtype, gender and age listeners and buildLayout
     * return early when it is set, so values loaded from storage are not published again.
     */
    private boolean autoSelect = false;

    /**
     * The dialog tints this button and sets its text colour, but attaches no click handler.
     */
    private Button desiredRelationshipSoon;
    private FlexboxLayout relationshipTypeLayout;

    CATextView addDateTimeRelationType;
    CATextView addDateTimeRelationSubtype;
    CATextView addDateTimeCustomTags;
    ImageButton addLabelButton;
    /**
     * Whether the inline label editor is open; only toggleText flips it, and the add button reads
     * it to decide between opening the editor and saving a tag.
     */
    boolean isEditing;
    ImageButton confirmLabelButton;
    ConstraintLayout addLabelLayout;
    MAEmojiEditText editLabelText;
    CATextView addLabelText;
    private CATextView advEdit;
    /**
     * Set in onAttach only when the host is a CACompatActivity; it is used for the database, date
     * pickers, date formatting and the help screen.
     */
    protected CACompatActivity mContext;
    /**
     * Empty marker interface: onAttach throws unless the host activity implements it.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Stores only the contact's number under "EXTRA_CONTACT_NUMBER"; onCreateView reads it back
     * and formats it before any lookup.
     */
    public static TagSelectorFragment2 newInstance(Contact c) {
        Bundle args = new Bundle();
        args.putString("EXTRA_CONTACT_NUMBER", c.getNumber());
        TagSelectorFragment2 f = new TagSelectorFragment2();
        f.setArguments(args);
        return f;
    }

    /**
     * Maps each generated subtype button id to its (stored key, display text) pair; the subtype
     * listener publishes pair.first for the checked id.
     */
    Map<Integer, Pair<String, String>> idToPair = new ArrayMap<>();
    /**
     * Same as idToPair, for the gender buttons.
     */
    Map<Integer, Pair<String, String>> idToGender = new ArrayMap<>();
    /**
     * Reverse of idToPair, from stored subtype key to button id, used by selectSubtype; it and the
     * three other maps are replaced on every buildLayout.
     */
    Map<String, Integer> keyToId = new ArrayMap<>();
    /**
     * Reverse of idToGender, from stored gender key to button id, used by selectGender.
     */
    Map<String, Integer> genderToId = new ArrayMap<>();
    /**
     * Tint for radio backgrounds, the age bar and the coming-soon button; it is recomputed from
     * the theme colour in onCreateView before any view is tinted.
     */
    private int contrastedColor = Color.WHITE;
    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow()
                .setAttributes(params);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tag_selector2, container, false);

        // Computed before findRadioButtons and the age bar use it, so every tint in this view
        // matches.
        contrastedColor = ColorUtils.autoContrast(ThemeManager.getThemeColor(), 0.0675f);

        relationshipFullLayout = v.findViewById(R.id.relationship_layout);
        relationshipTypeGroup = v.findViewById(R.id.relation_type_group);
        relationshipTypeLayout = v.findViewById(R.id.relationship_type_layout);
        relationshipSubtypeLayout = v.findViewById(R.id.relationship_subtype_layout);
        relationshipSubtypeGroup = v.findViewById(R.id.relationship_subtype_group);

        tagsHelp = v.findViewById(R.id.tag_select_help);
        tagsHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactDetailsActivity.showTagsHelp(mContext);
            }
        });
        tagsHelp.setColorFilter(ThemeManager.getThemeColor());
        genderLayout = v.findViewById(R.id.gender_layout);
        addLabelLayout = v.findViewById(R.id.add_label_layout);
        addLabelButton = v.findViewById(R.id.add_label);
        addLabelText = v.findViewById(R.id.add_label_text);
        addDateTimeCustomTags = v.findViewById(R.id.add_date_timestamp_event_custom_tags);
        addDateTimeRelationType = v.findViewById(R.id.add_date_timestamp_event_relation_type);
        addDateTimeRelationSubtype = v.findViewById(R.id.add_date_timestamp_event_relation_subtype);
        editLabelText = v.findViewById(R.id.edit_label_text);
        confirmLabelButton = v.findViewById(R.id.confirm_label);

        advEdit = v.findViewById(R.id.adv_edit);
        desiredRelationshipSoon = v.findViewById(R.id.coming_soon);
        configureLabelAdder();
        configureLabelTimestamp();
        genderGroup = v.findViewById(R.id.gender_group);

        ageBar = v.findViewById(R.id.age_bar);
        // The bar's progress runs from 0 to 67, and 13 is added to get an age from 13 to 80. The
        // default of 34 stands for age 47. For example, progress 20 publishes "33", and a stored
        // "25" sets progress 12.
        ageBar.setMax(80 - 13);
        ageBar.setDefaultProgress(47 - 13);
        ageBar.getThumb().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
        ageBar.getProgressDrawable().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
        ageBar.progressTag(true);

        labels = v.findViewById(R.id.labels_list);

        // Attached before makeSelection, so a stored type checked during loading also runs
        // buildLayout; buildLayout skips publishing while autoSelect is set.
        relationshipTypeGroup.setOnCheckedChangeListener((viewId, checkedId) -> buildLayout());
        desiredRelationshipSoon.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
        desiredRelationshipSoon.setTextColor(ThemeManager.getTextOnColorSecondary());
        // Tints the radio buttons already in the inflated layout; buttons added later by
        // buildLayout are tinted there instead.
        findRadioButtons((ViewGroup) v);
        if (getArguments() != null) {
            // If the formatted number matches the user's own phone, the stored userPhone form is
            // kept and the relationship section is hidden. Elsewhere that number gets thread id
            // -10 instead of a looked-up thread.
            number = CrushhUtils.getFormattedNumber(getArguments().getString("EXTRA_CONTACT_NUMBER"));
            if (PhoneNumberUtils.compare(v.getContext(), number, TagDataHandler.userPhone)) {
                number = TagDataHandler.userPhone;
                relationshipFullLayout.setVisibility(View.GONE);
            }
            // Registered only when arguments exist; onDestroyView removes it.
            TagDataHandler.addListener(this);
        }

        // Does nothing when no number was resolved; otherwise it checks the stored type, subtype
        // and gender and sets the age bar.
        makeSelection();

        relationshipSubtypeGroup.setOnCheckedChangeListener(new RadioGroupPlus.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroupPlus viewId, int checkedId) {
                // Ignores checks made while loading, and -1, which the group reports when cleared.
                if (autoSelect)
                    return;
                if (checkedId == -1) {
                    return;
                }
                // Publishes only ids made by the current buildLayout, so a stale or foreign id is
                // dropped.
                if (idToPair.get(checkedId) != null) {
                    TagDataHandler
                            .publishValues(new Pair<>
                                    ("relation_status_subtype", idToPair
                                            .get(checkedId).first));
                }
            }
        });

        genderGroup.setOnCheckedChangeListener(new RadioGroupPlus.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroupPlus viewId, int checkedId) {
                if (autoSelect)
                    return;
                if (checkedId == -1) {
                    return;
                }
                if (idToGender.get(checkedId) != null) {
                    TagDataHandler
                            .publishValues(new Pair<>("gender", idToGender
                                    .get(checkedId).first));
                }
            }
        });
        ageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (autoSelect)
                    return;
                // Converts progress back to an age by adding 13, the same offset makeSelection
                // subtracts.
                TagDataHandler.publishValues(new Pair<String, String>("age", String.valueOf(progress + 13)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Without a number there are no stored labels to list, so the label view is left empty.
        if (number != null && !number.isEmpty())
            labels.setData(number);
        return v;
    }
    /**
     * Shared between the date picker and adding a custom tag. It holds the last picked date, or
     * the time it was last reset when a date field was tapped.
     */
    private Calendar myCalendar;
    /**
     * Records which date field opened the picker: 0 relation type, 1 relation subtype, 2 custom
     * tags, and -1 when none is pending.
     */
    private int hasTimeStampChangedFrom = -1;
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

            // For the relationship fields, stores the picked date on the matching label through
            // timeStampEvent and shows it. For custom tags, only the text is shown; the date is
            // used later when the tag is saved. The marker is then reset to -1.
            private void updateLabel() {
                switch (hasTimeStampChangedFrom) {
                    case 0: //rel type
                        // The user's own number uses thread id -10, the same value advEdit passes
                        // to LabelsFragment.
                        long threadId = number.equals(TagDataHandler.userPhone) ? -10 :
                                Utils.getThreadId(getContext(), number);
                        timeStampEvent(threadId, number, "relation_status");
                        addDateTimeRelationType.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, myCalendar));
                        break;
                    case 1: //rel subtype
                        threadId = number.equals(TagDataHandler.userPhone) ? -10 :
                                Utils.getThreadId(getContext(), number);
                        timeStampEvent(threadId, number, "relation_status_subtype");
                        addDateTimeRelationSubtype.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, myCalendar));
                        break;
                    case 2: //adv labels
                        addDateTimeCustomTags.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, myCalendar));
                        break;
                }
                hasTimeStampChangedFrom = -1;
            }
        };
        addDateTimeRelationType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap restarts the picker at today's date; the field marker set after show()
                // is read only when the date callback fires later.
                myCalendar = Calendar.getInstance();
                new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                hasTimeStampChangedFrom = 0;
            }
        });
        addDateTimeRelationSubtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar = Calendar.getInstance();
                new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                hasTimeStampChangedFrom = 1;
            }
        });
        addDateTimeCustomTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCalendar = Calendar.getInstance();
                new DatePickerDialog(mContext, ThemeManager.getDatePickerStyle(ThemeManager.getColor()), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                hasTimeStampChangedFrom = 2;
            }
        });
    }

    /**
     * Finds the label for the contact's current value of key. If no value or label exists, nothing
     * is written. Otherwise the picked date in milliseconds is stored on that label for the
     * thread, and the refreshed timestamp for key is published.
     */
    private void timeStampEvent(long threadId, String num, String key) {
        ContactsDatabase db = new ContactsDatabase(mContext);
        Label t = db.getTag(key, db.getValueForKey(key, num));
        if (t == null)
            return;
        db.timeStampLabelThread(threadId, t.getLabelId(), myCalendar.getTimeInMillis());
        TagDataHandler.publishTimestampValues(new Pair<>(key, db.getTimestampTagsEvent(num, key, true)));
    }

    private void configureLabelAdder() {
        addLabelButton.setColorFilter(ThemeManager.getBackgroundColor());
        addLabelButton.setBackgroundColor(ThemeManager.getColor());

        confirmLabelButton.setColorFilter(ThemeManager.getBackgroundColor());
        confirmLabelButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

        // The row, the confirm button and the "add" text all delegate to the add button, so its
        // debounce and edit logic apply to each of them.
        addLabelLayout.setOnClickListener(view -> addLabelButton.callOnClick());
        addLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps within 1000 ms of the previous one; the keyboard Done action resets
                // mLastClick to 0 so it always gets through.
                if ((System.currentTimeMillis() - mLastClick) < 1000) {
                    return;
                }
                mLastClick = System.currentTimeMillis();
                // The first tap only opens the editor. A tap while editing saves the tag, or shows
                // a toast and stays open if the name is empty.
                if (isEditing) {
                    if (editLabelText.getText().toString().isEmpty()) {
                        Toast.makeText(view.getContext(), getString(R.string.please_enter_label_name), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Passes the shared myCalendar, so the tag gets whatever date was last picked,
                    // or the time of the last reset.
                    TagSelectorHelperKt.addCustomTag(number, getContext(), getView(), editLabelText.getText().toString(), myCalendar);

                    SlidingTabsFragment s = SlidingTabsFragment.getInstance();
                    if (s != null)
                        s.updateTabs();
                    labels.setData(number);
                    // Re-applies selections and reloads labels, then closes the editor, which also
                    // clears the typed text.
                    tagDataUpdated();
                    toggleText();
                } else
                    toggleText();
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
        // Opening the editor in toggleText replaces this with sentence-capitalised text input each
        // time.
        editLabelText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editLabelText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editLabelText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers Enter from a hardware keyboard, which reports no editor action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    mLastClick = 0;
                    addLabelButton.callOnClick();
                    return true;
                }
                return false;
            }
        });

        // Opens the label manager as a child dialog for the contact's thread (-10 for the user's
        // own number). When it reports back, this dialog refreshes, hides the returned label
        // unless the id is null or -1, and updates the tabs.
        advEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                LabelsFragment recipientNumberDialog = LabelsFragment.Companion.newInstance(number.equals(TagDataHandler.userPhone) ? -10 : Utils.getThreadId(getContext(), number));
                recipientNumberDialog.show(transaction, "labels");
                recipientNumberDialog.setListener(new LabelsFragment.OnFragmentInteractionListener() {

                    @Override
                    public void onFragmentInteraction(Long id) {
                        tagDataUpdated();
                        if (id != null && id != -1) {
                            ContactsDatabase db = new ContactsDatabase(mContext);
                            db.hideLabel(id);
                        }

                        SlidingTabsFragment s = SlidingTabsFragment.getInstance();
                        if (s != null)
                            s.updateTabs();
                    }
                });
            }
        });
    }
    private long mLastClick;
    /**
     * Flips isEditing and swaps which controls are visible. Closing clears the text and hides the
     * keyboard. Opening focuses the field and asks for the keyboard with flag 1,
     * InputMethodManager.SHOW_IMPLICIT.
     */
    private void toggleText() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isEditing) {
            isEditing = false;
            editLabelText.setText( "");
            editLabelText.setVisibility(View.GONE);
            addDateTimeCustomTags.setVisibility(View.GONE);
            confirmLabelButton.setVisibility(View.GONE);
            if (imm != null)
                imm.hideSoftInputFromWindow(editLabelText.getWindowToken(), 0);
            addLabelText.setVisibility(View.VISIBLE);
        } else {
            isEditing = true;
            editLabelText.setVisibility(View.VISIBLE);
            confirmLabelButton.setVisibility(View.VISIBLE);
            addDateTimeCustomTags.setVisibility(View.VISIBLE);
            editLabelText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editLabelText.requestFocus();
            if (imm != null)
                imm.showSoftInput(editLabelText, 1);
            addLabelText.setVisibility(View.GONE);
        }
    }

    /**
     * Depth-first walk of the view tree. Each RadioButton gets the tint, the button font and a
     * text colour based on whether it is checked, and each RadioGroupPlus gets its checked and
     * unchecked colours. Any ViewGroup, groups included, is searched further.
     */
    public void findRadioButtons(ViewGroup v) {
        final int childCount = v.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = v.getChildAt(i);
            if (child instanceof RadioButton) {
                child.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
                RadioButton r = (RadioButton) child;
                r.setTypeface(FontManager.getFont(getContext(), FontManager.TEXT_TYPE_BUTTON));
                r.setTextColor(((RadioButton) child).isChecked() ? ThemeManager.getTextOnColorPrimary() : ThemeManager.getTextOnBackgroundPrimary());
            }
            if (child instanceof RadioGroupPlus) {
                RadioGroupPlus r = (RadioGroupPlus) child;
                r.setUncheckedTextColor(ThemeManager.getTextOnBackgroundPrimary());
                r.setCheckedTextColor(ThemeManager.getTextOnColorPrimary());

            }
            if (child instanceof ViewGroup) {
                findRadioButtons((ViewGroup) child);
            }
        }
    }

    public DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Throws a RuntimeException when the host does not implement OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CACompatActivity) {
            mContext = (CACompatActivity) context;
        }
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters so the handler stops calling tagDataUpdated, which reaches into these views.
        TagDataHandler.removeListener(this);
    }

    @Override
    public void tagDataUpdated() {
        makeSelection();
        labels.setData(number);
    }

    /**
     * Clears both button areas and replaces all four maps. It always rebuilds the gender buttons,
     * and rebuilds the subtype buttons only for a checked, known type. When the user drove the
     * change, it then publishes the type.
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
        for (int j = 0; j < genders.size(); j++) {
            // Each inflated button shares R.id.radio_btn, so generateId gives it a unique id
            // before it is mapped; the group and the maps need distinct ids to tell buttons apart.
            View aView = getLayoutInflater().inflate(R.layout.radio_button_subtype, null);
            final View rb = aView.findViewById(R.id.radio_btn);
            rb.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
            RadioButton r = (RadioButton) rb;
            // Capitalises only the first letter of the display text, so "friend" shows as
            // "Friend".
            r.setText(genders.get(
                    j).second.substring(0, 1).toUpperCase() +
                    genders.get(j).second.substring(1));
            r.setTypeface(FontManager.getFont(getContext(), FontManager.TEXT_TYPE_BUTTON));
            genderLayout.addView(aView);
            idToGender.put(generateId(rb), genders.get(j));
            genderToId.put(genders.get(j).first, rb.getId());
        }
        genderLayout.invalidate();
        // Tells the group which buttons it now manages, because the old ones were removed.
        genderGroup.updateViews(genderLayout);
        // The gender buttons stay built even with no type checked; only the subtype step stops
        // here.
        if (relationshipTypeGroup.getCheckedRadioButtonId() == -1)
            return;
        if (curType.isEmpty())
            return;
        List<Pair<String, String>> subtypes = TagDataHandler.getRelationshipSubtypes(curType);
        for (int i = 0; i < subtypes.size(); i++) {
            View aView = getLayoutInflater().inflate(R.layout.radio_button_subtype, null);
            final View rb = aView.findViewById(R.id.radio_btn);
            rb.getBackground().setColorFilter(contrastedColor, PorterDuff.Mode.SRC_ATOP);
            RadioButton r = (RadioButton) rb;
            r.setText(subtypes.get(i).second.substring(0, 1).toUpperCase() +
                    subtypes.get(i).second.substring(1));
            r.setTypeface(FontManager.getFont(getContext(), FontManager.TEXT_TYPE_BUTTON));
            relationshipSubtypeLayout.addView(aView);
            idToPair.put(generateId(rb), subtypes.get(i));
            keyToId.put(subtypes.get(i).first, rb.getId());
        }
        relationshipSubtypeLayout.invalidate();
        relationshipSubtypeGroup.updateViews(relationshipSubtypeLayout);
        // During loading the type came from storage, so publishing it would echo the stored value.
        if (autoSelect)
            return;
        if (!getCurType().isEmpty())
            TagDataHandler.publishValues(new Pair<>("relation_status", getCurType()));
    }

    /**
     * Gives the view a fresh runtime id and returns it for use as a map key.
     */
    private static Integer generateId(View view) {
        int id = View.generateViewId();
        view.setId(id);
        return id;
    }

    /**
     * Reads the stored type, subtype, timestamps, gender and age for the number, with autoSelect
     * raised throughout. The type is selected first because selectRelationshipType runs
     * buildLayout, which creates the subtype ids that selectSubtype looks up.
     */
    public void makeSelection() {
        ContactsDatabase db = new ContactsDatabase(getContext());
        if (number == null || number.isEmpty())
            return;
        autoSelect = true;
        String rel = TagDataHandler.getValueForKey("relation_status", number);
        long tRel = TagDataHandler
                .getTimestampEventForKey("relation_status", number, true);
        String subtype = TagDataHandler
                .getValueForKey("relation_status_subtype", number);
        long tSubtype = TagDataHandler
                .getTimestampEventForKey("relation_status_subtype", number, true);
        String gender = TagDataHandler.getValueForKey("gender", number);
        String age = TagDataHandler.getValueForKey("age", number);

        Calendar c = Calendar.getInstance();
        // A timestamp of 0 means none is stored, so the date text keeps its current content.
        if (tRel != 0) {
            c.setTimeInMillis(tRel);
            addDateTimeRelationType.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, c));
        }
        if (tSubtype != 0) {
            c.setTimeInMillis(tSubtype);
            addDateTimeRelationSubtype.setText(DateFormatter.getAdvFeatureTimeStamp(mContext, c));
        }
        if (rel == null || rel.isEmpty()) {
            relationshipTypeGroup.clearCheck();
            relationshipSubtypeGroup.clearCheck();
        } else {
            List<Pair<String, String>> subtypes = TagDataHandler.getRelationshipSubtypes(rel);
            selectRelationshipType(rel);
            if (subtype != null && !subtype.isEmpty()) {
                selectSubtype(subtype);
            } else {
                relationshipSubtypeGroup.clearCheck();
            }
        }
        // Gender lookup uses genderToId from the last buildLayout; if the stored gender has no
        // button, the group is cleared.
        if (gender != null && !gender.isEmpty()) {
            selectGender(gender);
        } else {
            genderGroup.clearCheck();
        }
        if (age != null && !age.isEmpty()) {
            // Subtracts the same 13 the age listener adds; for example, a stored "30" gives
            // progress 17.
            ageBar.setProgress(Integer.parseInt(age) - 13);
        }
        autoSelect = false;
    }

    /**
     * If the key is not among the current buttons, rebuilds once and tries again; if it is still
     * missing, the group is left as it was.
     */
    private void selectSubtype(String subtype) {
        Integer id = keyToId.get(subtype);
        if (id != null)
            relationshipSubtypeGroup.check(id);
        else {
            buildLayout();
            id = keyToId.get(subtype);
            if (id != null)
                relationshipSubtypeGroup.check(id);
        }
    }

    /**
     * An unknown type gives 0 and clears the group. buildLayout runs either way, so the subtype
     * buttons always match the shown type.
     */
    public void selectRelationshipType(String rel) {
        int relId = getTypeId(rel);
        if (relId != 0)
            relationshipTypeGroup.check(relId);
        else
            relationshipTypeGroup.clearCheck();
        buildLayout();
    }

    private void selectGender(String gender) {
        Integer id = genderToId.get(gender);
        if (id != null)
            genderGroup.check(id);
        else
            genderGroup.clearCheck();
    }

    /**
     * Maps a stored type key to its fixed button id, or 0 for any other key; getCurType maps in
     * the other direction.
     */
    private int getTypeId(String rel) {
        switch (rel) {
            case "family":
                return R.id.family_btn;
            case "business":
                return R.id.business_btn;
            case "friend":
                return R.id.friend_btn;
            case "romantic":
                return R.id.romantic_btn;
            case "professional":
                return R.id.professional_btn;
            default:
                return 0;
        }
    }

    /**
     * Returns "" when nothing is checked or the checked id is not one of the five type buttons.
     */
    private String getCurType() {
        if (relationshipTypeGroup.getCheckedRadioButtonId() == -1) {
            return "";
        }
        final int selectedId = relationshipTypeLayout
                .findViewById(relationshipTypeGroup.getCheckedRadioButtonId()).getId();
        switch (selectedId) {
            case R.id.family_btn:
                return "family";
            case R.id.business_btn:
                return "business";
            case R.id.friend_btn:
                return "friend";
            case R.id.romantic_btn:
                return "romantic";
            case R.id.professional_btn:
                return "professional";
            default:
                return "";
        }
    }

    /**
     * Notifies the external listener before the fragment's own dismiss handling.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mOnDismissListener != null)
            mOnDismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }
}
