package com.zenrilor.messaging.ui.base;

import android.database.Cursor;
import android.util.LongSparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a cursor, with item click callbacks and a multi-select mode.
 * Subclasses read their rows from mCursor and turn them into DataType items in getItem.
 * Multi-select mode lasts exactly while at least one item is selected; items are selected by id.
 */
public abstract class RecyclerCursorAdapter<VH extends RecyclerView.ViewHolder, DataType>
        extends RecyclerView.Adapter<VH> {

    /**
     * Clicks on an item's view, passed on by the view holder with the holder's data.
     */
    public interface ItemClickListener<DataType> {
        void onItemClick(DataType object, View view);

        void onItemLongClick(DataType object, View view);
    }

    /**
     * Changes of the selection: each item added or removed, and the mode starting (the first item
     * selected) or ending (the last item removed, or disableMultiSelectMode).
     */
    public interface MultiSelectListener {
        void onMultiSelectStateChanged(boolean enabled);

        void onItemAdded(long id);

        void onItemRemoved(long id);
    }

    protected CACompatActivity mContext;
    /**
     * May be null. The adapter never closes a cursor; whoever passes it in closes it.
     */
    protected Cursor mCursor;
    /**
     * True while mCursor is set.
     */
    protected boolean mDataValid;
    protected ItemClickListener<DataType> mItemClickListener;
    protected MultiSelectListener mMultiSelectListener;
    /**
     * The selected items by id, in id order.
     */
    protected final LongSparseArray<DataType> mSelectedItems = new LongSparseArray<>();

    public RecyclerCursorAdapter(CACompatActivity context) {
        mContext = context;
    }

    public void setItemClickListener(ItemClickListener<DataType> itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setMultiSelectListener(MultiSelectListener multiSelectListener) {
        mMultiSelectListener = multiSelectListener;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Replaces the cursor (null clears it) and rebinds every row. The previous cursor is not
     * closed. The selection is kept.
     */
    public void changeCursor(Cursor cursor) {
        mCursor = cursor;
        mDataValid = cursor != null;
        notifyDataSetChanged();
    }

    /**
     * Rows of the cursor; 0 without a cursor or when it is closed.
     */
    public int getCount() {
        return mDataValid && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    /**
     * The item at this position, read from the cursor.
     */
    public abstract DataType getItem(int position);

    public boolean isInMultiSelectMode() {
        return mSelectedItems.size() > 0;
    }

    /**
     * The live selection; callers read it and must not change it.
     */
    public LongSparseArray<DataType> getSelectedItems() {
        return mSelectedItems;
    }

    public boolean isSelected(long id) {
        return mSelectedItems.indexOfKey(id) >= 0;
    }

    /**
     * Selects the item if it is not selected, otherwise unselects it, then rebinds the rows and
     * tells the listener. Selecting the first item starts multi-select mode and unselecting the
     * last one ends it.
     */
    public void toggleSelection(long id, DataType item) {
        if (isSelected(id)) {
            mSelectedItems.remove(id);
            notifyDataSetChanged();
            if (mMultiSelectListener != null) {
                mMultiSelectListener.onItemRemoved(id);
                if (mSelectedItems.size() == 0) {
                    mMultiSelectListener.onMultiSelectStateChanged(false);
                }
            }
        } else {
            mSelectedItems.put(id, item);
            notifyDataSetChanged();
            if (mMultiSelectListener != null) {
                mMultiSelectListener.onItemAdded(id);
                if (mSelectedItems.size() == 1) {
                    mMultiSelectListener.onMultiSelectStateChanged(true);
                }
            }
        }
    }

    /**
     * Clears the selection and rebinds the rows; the listener hears that the mode ended only when
     * requestCallback is true. Does nothing outside multi-select mode.
     */
    public void disableMultiSelectMode(boolean requestCallback) {
        if (isInMultiSelectMode()) {
            mSelectedItems.clear();
            notifyDataSetChanged();
            if (requestCallback && mMultiSelectListener != null) {
                mMultiSelectListener.onMultiSelectStateChanged(false);
            }
        }
    }
}
