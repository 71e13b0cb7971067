package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView for message lists. When the list gets shorter, for example because the keyboard
 * opens, it keeps the last message in view if it was in view before, so a conversation read at
 * its end stays at its end.
 */
public class MessageListRecyclerView extends RecyclerView {

    public MessageListRecyclerView(Context context) {
        super(context);
    }

    public MessageListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only acts with a LinearLayoutManager and a non-empty adapter. The check uses the layout of
     * the old size, since the resize has not been laid out yet.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h >= oldh || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        Adapter<?> adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        final int last = adapter.getItemCount() - 1;
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        if (manager.findLastVisibleItemPosition() == last) {
            post(() -> {
                Adapter<?> current = getAdapter();
                if (current != null && current.getItemCount() > last) {
                    scrollToPosition(last);
                }
            });
        }
    }
}
