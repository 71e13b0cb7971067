package com.zenrilor.messaging.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.ThemeManager;

/**
 * Thin line under each row of a vertical list, in the secondary text colour at half alpha. The
 * line starts inset pixels from the left edge; the last row gets one only when showLastDivider is
 * true. Each row is offset by the line's height so rows never overlap it.
 */
public class VerticalDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int mInset;
    private final boolean mShowLastDivider;
    private final Paint mPaint = new Paint();

    public VerticalDividerItemDecoration(int inset, boolean showLastDivider) {
        mInset = inset;
        mShowLastDivider = showLastDivider;
    }

    /**
     * One dp, at least one pixel.
     */
    private static int dividerHeight(View view) {
        return Math.max(1, Math.round(view.getResources().getDisplayMetrics().density));
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int count = adapter != null ? adapter.getItemCount() : 0;
        return mShowLastDivider || position < count - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(view, parent) ? dividerHeight(parent) : 0);
    }

    /**
     * The colour is read on every draw, so it follows theme changes.
     */
    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent,
                       @NonNull RecyclerView.State state) {
        mPaint.setColor(ThemeManager.adjustAlpha(ThemeManager.getTextOnBackgroundSecondary(), 0.5f));
        int height = dividerHeight(parent);
        int left = parent.getPaddingLeft() + mInset;
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            canvas.drawRect(left, top, right, top + height, mPaint);
        }
    }
}
