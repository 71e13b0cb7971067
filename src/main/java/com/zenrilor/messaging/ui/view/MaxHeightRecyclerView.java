/*
 * RecyclerView that caps its measured height at a size from XML, and otherwise measures as usual.
 */
package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;

public class MaxHeightRecyclerView extends RecyclerView {
    private int mMaxHeight;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
        // Index 0 of the MaxHeightScrollView styleable; the default 0, and MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2), all leave the height uncapped.
        mMaxHeight = arr.getLayoutDimension(0, mMaxHeight);
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The parent's spec is replaced, not combined: with a 300 px cap the view may measure up
        // to 300 px even if the parent offered less.
        heightMeasureSpec = mMaxHeight > 0 ?  MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
