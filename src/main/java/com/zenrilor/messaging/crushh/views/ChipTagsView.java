package com.zenrilor.messaging.crushh.views;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.zenrilor.messaging.crushh.adapters.ChipTagAdapter;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tag chips that wraps onto new lines. setTags may be called from a worker thread: the
 * list is kept at once (getTags returns it right away) and the chips are redrawn on the main
 * thread.
 */
public class ChipTagsView extends RecyclerView {

    private final ChipTagAdapter chipTagAdapter = new ChipTagAdapter();
    private List<Tag> tags = new ArrayList<>();

    public ChipTagsView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ChipTagsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChipTagsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // A layout manager given in the layout XML is kept.
        if (getLayoutManager() == null) {
            setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
        }
        setAdapter(chipTagAdapter);
    }

    /**
     * Shows these tags in this order; null shows none. The list is kept, not copied.
     */
    public void setTags(List<Tag> tags) {
        final List<Tag> newTags = tags != null ? tags : new ArrayList<>();
        this.tags = newTags;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            chipTagAdapter.setTags(newTags);
        } else {
            post(() -> chipTagAdapter.setTags(newTags));
        }
    }

    /**
     * The tags last passed to setTags (the live list).
     */
    public List<Tag> getTags() {
        return tags;
    }

    /**
     * Chip taps and closes go to this listener from now on.
     */
    public void setUpdateListener(ChipUpdatesListener updatesListener) {
        chipTagAdapter.setUpdateListener(updatesListener);
        chipTagAdapter.notifyDataSetChanged();
    }
}
