package com.zenrilor.messaging.ui.view.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A titled grid of colour swatches, the selected colour checked. A tap on a swatch reports its
 * colour to the listener and closes the dialog. initialize has to be called before the dialog is
 * shown; the same instance may be shown again and then checks the colour picked last.
 */
public class ColorPickerDialog extends DialogFragment {

    // Swatch sizes as passed to initialize.
    private static final int SIZE_LARGE = 1;
    private static final int SIZE_SMALL = 2;

    private static final int LARGE_SWATCH_DP = 64;
    private static final int SMALL_SWATCH_DP = 48;
    private static final int LARGE_MARGIN_DP = 8;
    private static final int SMALL_MARGIN_DP = 6;
    private static final int GRID_PADDING_DP = 16;

    private int mTitleRes;
    private int[] mColors;
    private int mSelectedColor;
    private int mColumns;
    private int mSize;

    private ColorPickerSwatch.OnColorSelectedListener mListener;

    public ColorPickerDialog() {
    }

    /**
     * @param columns swatches in each row of the grid
     * @param size 1 for large swatches, 2 for small ones
     */
    public void initialize(int titleRes, int[] colors, int selectedColor, int columns, int size) {
        mTitleRes = titleRes;
        mColors = colors;
        mSelectedColor = selectedColor;
        mColumns = Math.max(1, columns);
        mSize = size;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated by the fragment manager has lost its colours and listener, so it is
        // closed instead of being shown empty.
        if (mColors == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(mTitleRes)
                .setView(buildGrid(activity))
                .create();
    }

    private ScrollView buildGrid(Activity activity) {
        boolean small = mSize == SIZE_SMALL;
        int swatchSize = dpToPx(activity, small ? SMALL_SWATCH_DP : LARGE_SWATCH_DP);
        int margin = dpToPx(activity, small ? SMALL_MARGIN_DP : LARGE_MARGIN_DP);
        int padding = dpToPx(activity, GRID_PADDING_DP);

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER_HORIZONTAL);
        grid.setPadding(padding, padding, padding, padding);

        LinearLayout row = null;
        for (int i = 0; i < mColors.length; i++) {
            if (i % mColumns == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            final int color = mColors[i];
            ColorPickerSwatch swatch = new ColorPickerSwatch(activity, color, color == mSelectedColor,
                    new ColorPickerSwatch.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int picked) {
                            onSwatchPicked(picked);
                        }
                    });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(grid, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    private void onSwatchPicked(int color) {
        mSelectedColor = color;
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        dismissAllowingStateLoss();
    }

    private static int dpToPx(Activity activity, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics()));
    }
}
