/*
 * Binds one row: either a label checkbox with a remove button, or the stream-tab toggle. Ticking a
 * label writes global visibility or thread membership to ContactsDatabase on a background thread.
 * When IS_DATABASE_SYNCED is set it also pushes the change to DataSource, then posts onUpdate back
 * through a Handler. The remove button confirms in a dialog, deletes the label, then calls
 * onUpdate and onRemove. listener must be set before any interaction, which the adapter does on
 * each bind.
 */
package com.zenrilor.messaging.ui.labels;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.events.FragmentRefreshEvent;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LabelViewHolder extends RecyclerView.ViewHolder {

    Context context;
    CheckBox visible;
    ImageButton remove;
    LabelUpdateListener listener;

    public LabelViewHolder(Context context, View root) {
        super(root);
        this.context = context;
        visible = root.findViewById(R.id.label_visible);
        remove = root.findViewById(R.id.remove_label);
    }

    public void bindLabelData(Label label, long threadId, boolean hasMultiple) {

        visible.setText(label.getName());

        // Cleared before setChecked, so restoring a recycled row's state does not fire the
        // previous row's listener and write to the database.
        visible.setOnCheckedChangeListener(null);
        // -1 uses the label's own visible flag; otherwise the checkbox shows whether this thread
        // carries the label.
        boolean enabled = threadId == -1 ? label.isVisible() : label.getThreadStatus(context, threadId);
        visible.setChecked(enabled);

        // The last visible label cannot be hidden
        if (!hasMultiple && visible.isChecked()) {
            visible.setOnCheckedChangeListener(null);
            // Disabling keeps the only checked label from being unchecked.
            visible.setEnabled(false);
        } else {
            visible.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Created inside the click callback, so it binds to the UI thread's looper and the
                // later post lands where views may change.
                Handler handler = new Handler();
                new Thread(() -> {
                    ContactsDatabase database = new ContactsDatabase(context);
                    if (threadId == -1) {
                        database.setLabelVisibility(label.getLabelId(), isChecked);
                    } else {
                        if (isChecked) {
                            database.labelThread(threadId, label);
                        } else {
                            database.removeLabel(threadId, label);
                        }

                        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                            List<Long> labels = database.getLabelIdsFromThread(threadId);
                            // For ids [3, 7] this gives "3,7"; a thread with no labels sends null.
                            String ids = !labels.isEmpty() ? TextUtils.join(",", labels) : null;
                            DataSource.INSTANCE.updateConversationLabels(context, threadId, ids);
                        }
                    }
                    handler.post(() -> listener.onUpdate(label.getLabelId()));
                }).start();
            });
            // Re-enabled because a recycled row may have been disabled for an earlier label.
            visible.setEnabled(true);
        }

        remove.setVisibility(canRemove(label, hasMultiple) ? View.VISIBLE : View.GONE);
        remove.setOnClickListener(view -> new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.deleting_) + label.getName())
                .setMessage(context.getString(R.string.are_you_sure_you_want_delete_label))
                .setPositiveButton(context.getString(R.string.delete), (dialogInterface, i) -> {
                    Handler handler = new Handler();
                    new Thread(() -> {
                        new ContactsDatabase(context).removeLabel(label);

                        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                            DataSource.INSTANCE.updateAllConversationLabels(context, label.getLabelId());
                        }
                        handler.post(() -> {
                            listener.onUpdate(label.getLabelId());
                            // The position is read when the post runs, after onUpdate has rebuilt
                            // the list, so it may be -1; onRemove handles that case.
                            listener.onRemove(getAdapterPosition());
                        });
                    }).start();
                })
                .setNegativeButton(context.getString(R.string.cancel), null).show());

        remove.setBackgroundColor(ThemeManager.getBackgroundColor());
        remove.setColorFilter(ThemeManager.getColor());
    }

    public boolean canRemove(Label label, boolean hasMultiple) {
        // Special labels are never removable. Others are removable when several labels are
        // visible, or when this one is unchecked.
        return !label.isSpecial() && (hasMultiple || (!hasMultiple && !visible.isChecked()));
    }

    public void bindStreamTab() {
        visible.setText(context.getString(R.string.stream_tab_title));
        visible.setOnCheckedChangeListener(null);
        // Shown as checked if either preference is set.
        visible.setChecked(CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM) || CAPreferences.getBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE));
        visible.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Both branches store isChecked in SHOW_STREAM_PRE_SHOWCASE and post a sticky refresh
            // event 250 ms later. MESSAGING_STREAM is left unchanged.
            if (isChecked) {
                CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, true);
                new Handler().postDelayed(() -> EventBus.getDefault().postSticky(new FragmentRefreshEvent()), 250);
            } else {
                CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false);
                new Handler().postDelayed(() -> EventBus.getDefault().postSticky(new FragmentRefreshEvent()), 250);
            }
        });
        visible.setEnabled(true);
        // The stream tab cannot be deleted.
        remove.setVisibility(View.GONE);
    }
}
