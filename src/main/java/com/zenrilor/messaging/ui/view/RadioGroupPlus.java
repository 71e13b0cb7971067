package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Radio group whose radio buttons may sit anywhere below it, inside nested layouts. At most one
 * of them is checked. Buttons inside added children are picked up as they are added; buttons
 * added later inside a nested layout, or given new ids, are picked up by updateViews. Once text
 * colours are set, the checked button shows the checked colour and the others the unchecked one.
 */
public class RadioGroupPlus extends LinearLayout {

    /**
     * Called when the checked button changes; checkedId is -1 when the group was cleared.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGroupPlus group, int checkedId);
    }

    private int mCheckedId = View.NO_ID;
    /**
     * Set while the group itself changes buttons, so their callbacks don't come back to it.
     */
    private boolean mProtectFromCheckedChange;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private Integer mCheckedTextColor;
    private Integer mUncheckedTextColor;

    private final CompoundButton.OnCheckedChangeListener mChildListener = (button, isChecked) -> {
        if (mProtectFromCheckedChange || !isChecked) {
            return;
        }
        mProtectFromCheckedChange = true;
        if (mCheckedId != View.NO_ID && mCheckedId != button.getId()) {
            setCheckedStateForView(mCheckedId, false);
        }
        mProtectFromCheckedChange = false;
        setCheckedId(button.getId());
    };

    public RadioGroupPlus(Context context) {
        super(context);
    }

    public RadioGroupPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * -1 when no button is checked.
     */
    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    /**
     * Checks the button with this id below the group and unchecks the previous one; -1 clears
     * the group. Checking the button already checked does nothing.
     */
    public void check(int id) {
        if (id != View.NO_ID && id == mCheckedId) {
            return;
        }
        if (mCheckedId != View.NO_ID) {
            setCheckedStateForView(mCheckedId, false);
        }
        if (id != View.NO_ID) {
            setCheckedStateForView(id, true);
        }
        setCheckedId(id);
    }

    public void clearCheck() {
        check(View.NO_ID);
    }

    /**
     * Takes in every radio button below layout. A checked one becomes the group's checked button.
     */
    public void updateViews(ViewGroup layout) {
        registerButtons(layout);
        applyTextColors();
    }

    public void setCheckedTextColor(int color) {
        mCheckedTextColor = color;
        applyTextColors();
    }

    public void setUncheckedTextColor(int color) {
        mUncheckedTextColor = color;
        applyTextColors();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        registerButtons(child);
        applyTextColors();
    }

    private void registerButtons(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            button.setOnCheckedChangeListener(mChildListener);
            if (button.isChecked()) {
                // A button checked in XML or by the caller wins over the earlier one.
                mProtectFromCheckedChange = true;
                if (mCheckedId != View.NO_ID && mCheckedId != button.getId()) {
                    setCheckedStateForView(mCheckedId, false);
                }
                mProtectFromCheckedChange = false;
                setCheckedId(button.getId());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                registerButtons(group.getChildAt(i));
            }
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        View view = findViewById(viewId);
        if (view instanceof RadioButton) {
            mProtectFromCheckedChange = true;
            ((RadioButton) view).setChecked(checked);
            mProtectFromCheckedChange = false;
        }
    }

    private void setCheckedId(int id) {
        mCheckedId = id;
        applyTextColors();
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    private void applyTextColors() {
        if (mCheckedTextColor != null || mUncheckedTextColor != null) {
            applyTextColors(this);
        }
    }

    /**
     * A colour that was never set leaves those buttons' colour as it is.
     */
    private void applyTextColors(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            Integer color = button.isChecked() ? mCheckedTextColor : mUncheckedTextColor;
            if (color != null) {
                button.setTextColor(color);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTextColors(group.getChildAt(i));
            }
        }
    }
}
