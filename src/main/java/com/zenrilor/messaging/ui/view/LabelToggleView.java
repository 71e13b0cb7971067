/*
 * Builds a wrapping, centered row of toggle buttons, one per label of a conversation, each able to
 * show an event date under the label's name. setData resolves the conversation's thread id, reads
 * its labels from ContactsDatabase and wires each button's check listener. That listener writes
 * the change to the database, pushes the thread's label ids on a background thread when syncing is
 * on, and publishes the change through TagDataHandler. Checking a label also offers a date picker
 * whose result is stored and shown. adjustTextAlignment moves the button text and the date text
 * depending on whether a date is visible.
 */
package com.zenrilor.messaging.ui.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ToggleButton;

import com.google.android.flexbox.FlexboxLayout;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LabelToggleView extends FlexboxLayout {

    /**
     * Replaced on every setData call; the listeners read this field, so buttons built earlier use
     * the newest instance.
     */
    ContactsDatabase db;

    public LabelToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // wrap, center, row
        setFlexWrap(1);
        setJustifyContent(2);
        setFlexDirection(0);
    }

    /**
     * Removes all previous views and builds one toggle button per label of the conversation with the
     * given number. A label's event date, if one is set, is shown below its name.
     *
     * @param number phone number of the conversation
     */
    public void setData(String number) {
        // The user's own number maps to the fixed thread id -10 instead of a lookup.
        long threadId = number.equals(TagDataHandler.userPhone) ? -10L : Utils.getThreadId(getContext(), number);

        // When no thread is found, the method returns before clearing, so the buttons already
        // shown stay in place.
        if (threadId == -1) {
            return;
        }
        // Clears without requesting a layout; the addView calls below request one.
        removeAllViewsInLayout();
        final List<Pair<Label, Boolean>> labels;
        db = new ContactsDatabase(getContext());
        labels = db.getLabelsForThread(threadId, false, true, true);
        for (final Pair<Label, Boolean> label : labels) {
            final View v = ViewGroup.inflate(getContext(), R.layout.label_toggle, null);
            final ToggleButton btn = v.findViewById(R.id.toggle_btn);
            btn.setTypeface(FontManager.getFont(getContext(), FontManager.TEXT_TYPE_BUTTON));
            // Removing the transformation turns off the button's default all-caps display, so the
            // name shows as stored.
            btn.setTransformationMethod(null);
            // The same text is set for both states, so the name does not change when the button is
            // toggled.
            btn.setTextOff(label.first.getName());
            btn.setTextOn(label.first.getName());
            // Set before the check listener is attached, so the initial state does not trigger
            // database writes or dialogs.
            btn.setChecked(label.second);
            btn.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            btn.setTextColor(label.second ? ThemeManager.getTextOnColorPrimary() : ThemeManager.getTextOnBackgroundPrimary());
            final CATextView date = v.findViewById(R.id.custom_tag_date_event);
            date.setTextColor(ThemeManager.getTextOnColorPrimary());
            // A timestamp of 0 means the label has no event date, and the date text is then
            // hidden.
            long dateValue = TagDataHandler.getTimestampEventForKey(label.first.getName(), number, false);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateValue);
            date.setText(DateFormatter.getShortDateTimestamp(getContext(), calendar));
            date.setVisibility(dateValue == 0 ? View.GONE : View.VISIBLE);

            ViewGroup.MarginLayoutParams dateLayoutParams = (ViewGroup.MarginLayoutParams) date.getLayoutParams();

            // Using an added event date means we need to adjust the padding of the toggle button to have its
            // text as far to the top of the button as possible
            final int defaultButtonTopPadding = btn.getPaddingTop();
            final int defaultDateTextBottomMargin = dateLayoutParams.bottomMargin;
            final int activeDateTextBottomMargi = defaultDateTextBottomMargin + Units.dpToPx(v.getContext(), 5);

            adjustTextAlignment(v.getContext(), btn, date, defaultButtonTopPadding, defaultDateTextBottomMargin,
                    activeDateTextBottomMargi);

            // Shared by the date listener and the picker dialog, so a second pick opens on the
            // last chosen date rather than today.
            final Calendar myCalendar = Calendar.getInstance();
            final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateDB();
                }

                /**
                 * Stores the picked date for the label, publishes the timestamp values
                 * and refreshes the date text.
                 */
                private void updateDB() {
                    // The row is saved, the label's timestamps are re-read from the database and
                    // published, and the shown date is then read back from TagDataHandler rather
                    // than taken from myCalendar.
                    db.timeStampLabelThread(threadId, label.first.getLabelId(), myCalendar.getTimeInMillis());
                    TagDataHandler.publishTimestampValues(new Pair<>(label.first.getName(), db.getTimestampTagsEvent(number, label.first.getName(), false)));
                    long dateTimestamp = TagDataHandler.getTimestampEventForKey(label.first.getName(), number, false);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(dateTimestamp);
                    date.setText(DateFormatter.getShortDateTimestamp(getContext(), calendar));
                    date.setVisibility(dateTimestamp == 0 ? View.GONE : View.VISIBLE);
                    date.setTextColor(ThemeManager.getTextOnColorPrimary());
                    adjustTextAlignment(v.getContext(), btn, date, defaultButtonTopPadding, defaultDateTextBottomMargin,
                            activeDateTextBottomMargi);
                }
            };
            // Fires for user toggles only, since the initial state was set before this listener
            // existed.
            btn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    db.labelThread(threadId, label.first);
                    // The label ids are read after the local write, so the sync sees the new set;
                    // an empty set is sent as null rather than an empty string.
                    new Thread(() -> {
                        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                            List<Long> labels1 = db.getLabelIdsFromThread(threadId);
                            String labelIds = !labels1.isEmpty() ? TextUtils.join(",", labels1) : null;
                            DataSource.INSTANCE.updateConversationLabels(getContext(), threadId, labelIds);
                        }
                    }).start();
                    // Publishes the comma-joined names of every label now applied to the thread.
                    TagDataHandler.publishValues(new Pair<>("custom_tags", parseAllLabels(db.getLabelsForThread(threadId, false, true, true), false)));
                    final CADialog dialog = new CADialog();
                    // The dialog needs the hosting activity, not a themed wrapper around it.
                    dialog.setContext(unwrap(getContext()));
                    dialog.setTitle(getContext().getString(R.string.add_date_time_event));
                    dialog.setMessage(getContext().getString(R.string.set_date_event_for_this_tag));
                    dialog.setPositiveButton(getContext().getString(R.string.ok), new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            new DatePickerDialog(getContext(), ThemeManager.getDatePickerStyle(ThemeManager.getColor()), listener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                        }
                    });
                    dialog.setNegativeButton(getContext().getString(R.string.no_thanks), null);
                    dialog.show();
                } else {
                    db.removeLabel(threadId, label.first);
                    new Thread(() -> {
                        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                            List<Long> labels1 = db.getLabelIdsFromThread(threadId);
                            String labelIds = !labels1.isEmpty() ? TextUtils.join(",", labels1) : null;
                            DataSource.INSTANCE.updateConversationLabels(getContext(), threadId, labelIds);
                        }
                    }).start();
                    // On removal only the removed label's name is published, not the full list.
                    TagDataHandler.publishValues(new Pair<>("custom_tags_redacted", label.first.getName()));
                    date.setVisibility(GONE);
                    btn.setPadding(btn.getPaddingLeft(), defaultButtonTopPadding, btn.getPaddingRight(), btn.getPaddingBottom());
                }
                // The text color follows the new state, matching the initial coloring done when
                // the button was built.
                buttonView.setTextColor(isChecked ? ThemeManager.getTextOnColorPrimary() : ThemeManager.getTextOnBackgroundPrimary());
            });
            addView(v);
        }
    }

    /**
     * With getOffLabels true it collects labels whose flag is false; otherwise it collects those
     * whose flag is true. The names are joined with commas, and an empty result is "". Example:
     * [(Work, true), (Home, false)] with false gives "Work".
     */
    public static String parseAllLabels(final List<Pair<Label, Boolean>> labels, final boolean getOffLabels) {
        ArrayList<String> labelValues = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            if (getOffLabels) {
                if (!labels.get(i).second) {
                    labelValues.add(labels.get(i).first.getName());
                }
            } else {
                if (labels.get(i).second) {
                    labelValues.add(labels.get(i).first.getName());
                }
            }
        }
        return TextUtils.join(",", labelValues);
    }

    /**
     * Follows getBaseContext through ContextThemeWrapper layers until a CACompatActivity is found.
     * The context passed in must come from such an activity, or the final cast throws
     * ClassCastException.
     */
    private static CACompatActivity unwrap(Context context) {
        while (!(context instanceof CACompatActivity) && context instanceof ContextThemeWrapper) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        return ((CACompatActivity) context);
    }

    /**
     * A visible date gets the larger bottom margin, and the button's top padding becomes 0 so its
     * name sits at the top with the date below it. A hidden date restores both saved defaults. The
     * date is brought to front so it draws over the button.
     */
    private static void adjustTextAlignment(final Context c, final ToggleButton btn, CATextView date, final int defaultButtonTopPadding, final int defaultDateTextBottomMargin, final int activeDateTextBottomMargi) {
        date.bringToFront();
        if (date.getVisibility() == View.VISIBLE) {
            ((ViewGroup.MarginLayoutParams) date.getLayoutParams()).bottomMargin = activeDateTextBottomMargi;
            btn.setPadding(btn.getPaddingLeft(), 0, btn.getPaddingRight(), btn.getPaddingBottom());
            btn.invalidate();
            date.invalidate();
        } else {
            ((ViewGroup.MarginLayoutParams) date.getLayoutParams()).bottomMargin = defaultDateTextBottomMargin;
            btn.setPadding(btn.getPaddingLeft(), defaultButtonTopPadding, btn.getPaddingRight(), btn.getPaddingBottom());
            btn.invalidate();
            date.invalidate();
        }
    }
}
