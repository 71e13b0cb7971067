package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.TextUtils;

/**
 * The app's text view. Its type (the "type" attribute, or setType) picks the colour, font and size
 * from FontManager, and they follow live preference changes through LiveViewManager.
 */
public class CATextView extends AppCompatTextView {

    private Context mContext;
    private int mType = 1;

    public CATextView(Context context) {
        super(context);
        // init reads app preferences and registers listeners, so it is skipped in the layout
        // editor preview.
        if (!isInEditMode()) {
            init(context, null);
        }
    }

    public CATextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        if (attrs != null) {
            TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CATextView);
            // Attribute 0 of the CATextView styleable is the type; it stays 1 when not set.
            mType = styled.getInt(0, 1);
            styled.recycle();
        }

        setTextColor(FontManager.getTextColor(mContext, mType));

        // Re-sets the inflated text so the upper-case and formatting rules in setText apply to it.
        setText(getText());
        setType(mType);
    }

    /**
     * Sets the type and registers the preference listeners for it. Each call registers them
     * again. Only the types drawn in or on the theme colour (4 and 8 to 12) change colour on a
     * theme change; a background change recolours every type.
     */
    public void setType(int type) {
        mType = type;

        if (type == 4 || (type >= 8 && type <= 12)) {
            LiveViewManager.registerView(CAPreference.THEME, this, key -> postUiChange(() ->
                    setTextColor(FontManager.getTextColor(mContext, mType))));
        }

        LiveViewManager.registerView(CAPreference.FONT_FAMILY, this, key -> postUiChange(() -> setTypeface(FontManager.getFont(mContext, type))));
        LiveViewManager.registerView(CAPreference.FONT_WEIGHT, this, key -> postUiChange(() -> setTypeface(FontManager.getFont(mContext, type))));

        LiveViewManager.registerView(CAPreference.FONT_SIZE, this, key -> postUiChange(() ->
                setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(mContext, mType))));

        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> postUiChange(() ->
                setTextColor(FontManager.getTextColor(mContext, mType))));

        LiveViewManager.registerView(CAPreference.TEXT_FORMATTING, this, key -> postUiChange(() -> setText(getText(), BufferType.NORMAL)));
    }

    public int getType() {
        return mType;
    }

    /**
     * For text on a bubble: on the theme colour (onColor) or on the background. Only types 1 to 3
     * are recoloured, and only type 1 sets the link colour.
     */
    public void setOnColorBackground(boolean onColor) {
        if (onColor) {
            if (mType == 1) {
                setTextColor(ThemeManager.getTextOnColorPrimary());
                setLinkTextColor(ThemeManager.getTextOnColorPrimary());
            } else if (mType == 2 || mType == 3) {
                setTextColor(ThemeManager.getTextOnColorSecondary());
            }
        } else {
            if (mType == 1) {
                setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                setLinkTextColor(ThemeManager.getTextOnBackgroundPrimary());
            } else if (mType == 2 || mType == 3) {
                setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            }
        }
    }

    /**
     * Runs the change at once; if that throws, for example off the UI thread, it is retried on
     * the view's message queue.
     */
    public void postUiChange(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            post(runnable);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Types 7 and 12 (buttons) show upper-case text. toString() drops any spans.
        if ((mType == 7 || mType == 12) && text != null) {
            text = text.toString().toUpperCase();
        }

        // With formatting on, the styled text is set as EDITABLE; plain text is set as NORMAL.
        if (CAPreferences.getBoolean(CAPreference.TEXT_FORMATTING)) {
            super.setText(TextUtils.styleText(text), BufferType.EDITABLE);
        } else {
            super.setText(text, BufferType.NORMAL);
        }
    }
}
