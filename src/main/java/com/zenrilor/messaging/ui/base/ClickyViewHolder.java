/*
 * A RecyclerView holder that forwards clicks and long clicks to an optional item listener, passing
 * the data item it currently holds. Callers set mData and mClickListener and attach the holder as
 * listener on its views. With no listener set, clicks do nothing.
 */
package com.zenrilor.messaging.ui.base;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ClickyViewHolder<DataType> extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    public RecyclerCursorAdapter.ItemClickListener<DataType> mClickListener;
    public AppCompatActivity mContext;

    public DataType mData;

    public ClickyViewHolder(AppCompatActivity context, View itemView) {
        super(itemView);
        mContext = context;
    }

    @Override
    public void onClick(View view) {
        if (mClickListener != null) {
            mClickListener.onItemClick(mData, view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (mClickListener != null) {
            mClickListener.onItemLongClick(mData, view);
        }

        // Returning true even without a listener always consumes the long press, so no plain click
        // follows it.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.requestFocus();
        }

        // Returning false leaves the touch unconsumed, so the usual click and long-click handling
        // still runs after the focus request.
        return false;
    }
}
