package com.zenrilor.personality;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.CATextView;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalityDetailsEditActivity extends CACompatActivity {
    static String TAG = "devtag";

    private NonSwipeableViewPager mPager;
    private boolean isFriendsData;
    WebService wb;
    JSONObject personality;
    private boolean changedScore;
    boolean uploadingData;
    private boolean scrolledToBottom, isBackPressed = false, isPaused = false;


    @Override
    public void onBackPressed() {
        // The activity leaves only when no upload is running and it is neither paused nor already
        // leaving. Otherwise a cancel offer is shown, so once isBackPressed is set, every later
        // back press lands here.
        if (uploadingData || isBackPressed || isPaused) {
            // Offer to cancel the running upload instead of leaving
            Snackbar snackbar = Snackbar.make(mPager, getString(R.string.cancel_upload), (int) TimeUnit.SECONDS.toMillis(5));
            snackbar.setAction(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wb.cancelPersonalityUpload();
                    uploadingData = false;
                    // Re-enters back handling after clearing only the upload flag, so it leaves
                    // only if isBackPressed and isPaused are also false.
                    onBackPressed();
                }
            });
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.show();
        } else {
            // Set before super so a second press during the exit goes to the cancel offer instead
            // of finishing twice.
            isBackPressed = true;
            super.onBackPressed();
        }
    }

    private int getPersonalityValue(String field) {
        int number = 0;
        try {
            // Stored values are fractions scaled to whole percent and truncated toward zero, so
            // 0.456 becomes 45 and 0.29 becomes 28, because 0.29 * 100 is 28.999999999999996 in
            // double arithmetic. A missing or non-numeric field yields 0.
            number = (int) (personality.getDouble(field) * 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return number;
    }

    private void setPersonalityValue(String field, int number) {
        try {
            // Reverses the scaling, so 45 is stored as 0.45. A read after a write can still lose
            // one point through truncation.
            final double number2 = ((double) number) / 100;
            personality.put(field, number2);
            Log.d(TAG, "setPersonalityValue: updated: " + field + " = " + number + " - " + (number2));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showSnackbar(String text, boolean closeActivity) {
        Snackbar snackbar = Snackbar.make(mPager, text, (int) TimeUnit.SECONDS.toMillis(5));
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Closing goes through onBackPressed, so the upload and leaving guards still
                // apply. It is skipped while paused, so a dismissal in the background never closes
                // the activity.
                if (closeActivity && !isPaused) onBackPressed();
            }

            @Override
            public void onShown(Snackbar sb) {

            }
        });
        snackbar.show();
    }

    String changeText(String text) {
        if (isFriendsData) {
            // Each replacement runs on the output of the previous one, so reordering them can
            // change which words match.
            return text
                    .replace(getString(R.string.get_you_angry), getString(R.string.get_them_angry))
                    .replace(getString(R.string.yourself), getString(R.string.themself))
                    .replace(getString(R.string.your), getString(R.string.their))
                    .replace(getString(R.string.you_), getString(R.string.they_))
                    .replace(getString(R.string._you_), getString(R.string._they_))
                    .replace(getString(R.string.__you_), getString(R.string.__they_));
        }
        // Own data is returned unchanged.
        return text;
    }

    private void setupButtons(int position) {

    }

    /**
     * Holds the views of every page, grouped by prefix. Positions 0 to 4 map to op, ne, ex, ag and
     * co in showNextButton.
     */
    public class MyPagerAdapter extends PagerAdapter {

        CATextView ag_1_details;
        CATextView ag_1_left;
        CATextView ag_1_right;
        MySeekBar ag_1_sb;
        CATextView ag_1_scale;
        CATextView ag_1_title;
        CATextView ag_2_details;
        CATextView ag_2_left;
        CATextView ag_2_right;
        MySeekBar ag_2_sb;
        CATextView ag_2_scale;
        CATextView ag_2_title;
        CATextView ag_3_details;
        CATextView ag_3_left;
        CATextView ag_3_right;
        MySeekBar ag_3_sb;
        CATextView ag_3_scale;
        CATextView ag_3_title;
        CATextView ag_4_details;
        CATextView ag_4_left;
        CATextView ag_4_right;
        MySeekBar ag_4_sb;
        CATextView ag_4_scale;
        CATextView ag_4_title;
        CATextView ag_5_details;
        CATextView ag_5_left;
        CATextView ag_5_right;
        MySeekBar ag_5_sb;
        CATextView ag_5_scale;
        CATextView ag_5_title;
        CATextView ag_6_details;
        CATextView ag_6_left;
        CATextView ag_6_right;
        MySeekBar ag_6_sb;
        CATextView ag_6_scale;
        CATextView ag_6_title;
        NestedScrollView ag_PD_main_scroll;
        Button ag_left_button;
        MySeekBar ag_main_sb;
        CATextView ag_main_scale;
        CATextView ag_main_title;
        Button ag_right_button;
        CATextView co_1_details;
        CATextView co_1_left;
        CATextView co_1_right;
        MySeekBar co_1_sb;
        CATextView co_1_scale;
        CATextView co_1_title;
        CATextView co_2_details;
        CATextView co_2_left;
        CATextView co_2_right;
        MySeekBar co_2_sb;
        CATextView co_2_scale;
        CATextView co_2_title;
        CATextView co_3_details;
        CATextView co_3_left;
        CATextView co_3_right;
        MySeekBar co_3_sb;
        CATextView co_3_scale;
        CATextView co_3_title;
        CATextView co_4_details;
        CATextView co_4_left;
        CATextView co_4_right;
        MySeekBar co_4_sb;
        CATextView co_4_scale;
        CATextView co_4_title;
        CATextView co_5_details;
        CATextView co_5_left;
        CATextView co_5_right;
        MySeekBar co_5_sb;
        CATextView co_5_scale;
        CATextView co_5_title;
        CATextView co_6_details;
        CATextView co_6_left;
        CATextView co_6_right;
        MySeekBar co_6_sb;
        CATextView co_6_scale;
        CATextView co_6_title;
        NestedScrollView co_PD_main_scroll;
        Button co_left_button;
        MySeekBar co_main_sb;
        CATextView co_main_scale;
        CATextView co_main_title;
        Button co_right_button;
        CATextView ex_1_details;
        CATextView ex_1_left;
        CATextView ex_1_right;
        MySeekBar ex_1_sb;
        CATextView ex_1_scale;
        CATextView ex_1_title;
        CATextView ex_2_details;
        CATextView ex_2_left;
        CATextView ex_2_right;
        MySeekBar ex_2_sb;
        CATextView ex_2_scale;
        CATextView ex_2_title;
        CATextView ex_3_details;
        CATextView ex_3_left;
        CATextView ex_3_right;
        MySeekBar ex_3_sb;
        CATextView ex_3_scale;
        CATextView ex_3_title;
        CATextView ex_4_details;
        CATextView ex_4_left;
        CATextView ex_4_right;
        MySeekBar ex_4_sb;
        CATextView ex_4_scale;
        CATextView ex_4_title;
        CATextView ex_5_details;
        CATextView ex_5_left;
        CATextView ex_5_right;
        MySeekBar ex_5_sb;
        CATextView ex_5_scale;
        CATextView ex_5_title;
        CATextView ex_6_details;
        CATextView ex_6_left;
        CATextView ex_6_right;
        MySeekBar ex_6_sb;
        CATextView ex_6_scale;
        CATextView ex_6_title;
        NestedScrollView ex_PD_main_scroll;
        Button ex_left_button;
        MySeekBar ex_main_sb;
        CATextView ex_main_scale;
        CATextView ex_main_title;
        Button ex_right_button;
        CATextView ne_1_details;
        CATextView ne_1_left;
        CATextView ne_1_right;
        MySeekBar ne_1_sb;
        CATextView ne_1_scale;
        CATextView ne_1_title;
        CATextView ne_2_details;
        CATextView ne_2_left;
        CATextView ne_2_right;
        MySeekBar ne_2_sb;
        CATextView ne_2_scale;
        CATextView ne_2_title;
        CATextView ne_3_details;
        CATextView ne_3_left;
        CATextView ne_3_right;
        MySeekBar ne_3_sb;
        CATextView ne_3_scale;
        CATextView ne_3_title;
        CATextView ne_4_details;
        CATextView ne_4_left;
        CATextView ne_4_right;
        MySeekBar ne_4_sb;
        CATextView ne_4_scale;
        CATextView ne_4_title;
        CATextView ne_5_details;
        CATextView ne_5_left;
        CATextView ne_5_right;
        MySeekBar ne_5_sb;
        CATextView ne_5_scale;
        CATextView ne_5_title;
        CATextView ne_6_details;
        CATextView ne_6_left;
        CATextView ne_6_right;
        MySeekBar ne_6_sb;
        CATextView ne_6_scale;
        CATextView ne_6_title;
        NestedScrollView ne_PD_main_scroll;
        Button ne_left_button;
        MySeekBar ne_main_sb;
        CATextView ne_main_scale;
        CATextView ne_main_title;
        Button ne_right_button;
        CATextView op_1_details;
        CATextView op_1_left;
        CATextView op_1_right;
        MySeekBar op_1_sb;
        CATextView op_1_scale;
        CATextView op_1_title;
        CATextView op_2_details;
        CATextView op_2_left;
        CATextView op_2_right;
        MySeekBar op_2_sb;
        CATextView op_2_scale;
        CATextView op_2_title;
        CATextView op_3_details;
        CATextView op_3_left;
        CATextView op_3_right;
        MySeekBar op_3_sb;
        CATextView op_3_scale;
        CATextView op_3_title;
        CATextView op_4_details;
        CATextView op_4_left;
        CATextView op_4_right;
        MySeekBar op_4_sb;
        CATextView op_4_scale;
        CATextView op_4_title;
        CATextView op_5_details;
        CATextView op_5_left;
        CATextView op_5_right;
        MySeekBar op_5_sb;
        CATextView op_5_scale;
        CATextView op_5_title;
        CATextView op_6_details;
        CATextView op_6_left;
        CATextView op_6_right;
        MySeekBar op_6_sb;
        CATextView op_6_scale;
        CATextView op_6_title;
        NestedScrollView op_PD_main_scroll;
        Button op_left_button;
        MySeekBar op_main_sb;
        CATextView op_main_scale;
        CATextView op_main_title;
        Button op_right_button;

        private Context mContext;
        int currentPosition = 0;

        public MyPagerAdapter(Context context) {
            mContext = context;
        }

        /**
         * Only records the position. showNextButton enables the button of whichever page was last
         * recorded here.
         */
        public void pageChanged(int currentPosition) {
            Log.e("devtag", "pageChanged: " + currentPosition);
            this.currentPosition = currentPosition;
        }

        void showNextButton() {
            // Both conditions must hold. This method only enables a button and never disables one,
            // and a position outside 0 to 4 enables nothing.
            if (scrolledToBottom && changedScore) {
                switch (currentPosition) {
                    case 0:
                        op_right_button.setEnabled(true);
                        break;
                    case 1:
                        ne_right_button.setEnabled(true);
                        break;
                    case 2:
                        ex_right_button.setEnabled(true);
                        break;
                    case 3:
                        ag_right_button.setEnabled(true);
                        break;
                    case 4:
                        co_right_button.setEnabled(true);
                        break;
                }
            }
        }

        NestedScrollView.OnScrollChangeListener onScrollChangeListener = (new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                Log.d(TAG, "onScrollChange: scrolling, 1= " + view.getChildAt(0).getBottom() +
                        ", 2=" + view.getHeight() +
                        " 3=" + view.getScrollY());
                if (view != null) {
                    // The content's bottom minus its vertical padding is compared with the
                    // viewport's bottom edge plus 150 pixels of slack. For example, a bottom of
                    // 2000 with padding 20 and 30 gives 1950, and a height of 1200 scrolled by 600
                    // gives 1800 + 150 = 1950, which counts as bottom.
                    if ((view.getChildAt(0).getBottom() - view.getChildAt(0).getPaddingTop() - view.getChildAt(0).getPaddingBottom())
                            <= (view.getHeight() + view.getScrollY() + 150)) {
                        //scroll view is at bottom
                        Log.d(TAG, "onScrollChange: bottom");

                        // Reaching the bottom only sets the flag. The button still waits for a
                        // changed score in showNextButton.
                        scrolledToBottom = true;
                        showNextButton();

                    } else {
                        //scroll view is not at bottom
                        Log.d(TAG, "onScrollChange: not bottom");
                    }
                }
            }
        });


    }

}
