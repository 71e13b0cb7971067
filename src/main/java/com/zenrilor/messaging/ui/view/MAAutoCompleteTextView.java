/*
 * An autocomplete text field whose color, font, size and casing follow a numeric type read from
 * XML. Once set, the type also decides which preference changes LiveViewManager pushes back into
 * the view. setText upper-cases types 7 and 12 and applies text styling when formatting is
 * enabled. An AutoCompleteInterface listener is told when a suggestion is clicked or when one
 * character is deleted.
 */
package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.AutoCompleteInterface;
import com.zenrilor.messaging.utils.TextUtils;

public class MAAutoCompleteTextView extends AppCompatAutoCompleteTextView implements AdapterView.OnItemClickListener {
    private AutoCompleteInterface listener;
    private Context mContext;
    private int mType = 1;

    public MAAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Layout previews skip setup, so no preferences or live-view registrations are touched
        // there.
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    private void init(final Context context, final AttributeSet attrs) {
        mContext = context;
        // Suggestions appear after a single typed character.
        setThreshold(1);
        setOnItemClickListener(this);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MAAutoCompleteTextView);
            // Reads the first attribute of the styleable as the type, defaulting to 1.
            mType = a.getInt(0, 1);
            a.recycle();
        }

        setTextColor(FontManager.getTextColor(mContext, mType));

        // Re-setting the current text runs the overridden setText, so XML text gets the same
        // casing and styling as later text.
        setText(getText());
        setType(mType);
    }

    public void setType(int type) {
        mType = type;

        // Only these types re-read their color on a theme change; the BACKGROUND registration
        // below does the same for every type.
        if (type == 4 ||
                type == 8 ||
                type == 9 ||
                type == 10 ||
                type == 11 ||
                type == 12) {
            LiveViewManager.registerView(CAPreference.THEME, this, key -> postUiChange(() -> {
                setTextColor(FontManager.getTextColor(mContext, mType));
            }));
        }

        // The font lambdas use the type passed to this call, while the other handlers read mType
        // when they run.
        LiveViewManager.registerView(CAPreference.FONT_FAMILY, this, key -> postUiChange(() -> setTypeface(FontManager.getFont(mContext, type))));
        LiveViewManager.registerView(CAPreference.FONT_WEIGHT, this, key -> postUiChange(() -> setTypeface(FontManager.getFont(mContext, type))));

        LiveViewManager.registerView(CAPreference.FONT_SIZE, this, key -> postUiChange(() -> setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(mContext, mType))));

        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> postUiChange(() -> {
            setTextColor(FontManager.getTextColor(mContext, mType));
        }));

        LiveViewManager.registerView(CAPreference.TEXT_FORMATTING, this, key -> postUiChange(() -> setText(getText(), BufferType.NORMAL)));
    }

    /**
     * Runs the change at once; if that throws, for example off the UI thread, the same runnable is
     * posted to the view's message queue instead.
     */
    public void postUiChange(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            post(runnable);
        }
    }

    /**
     * Type 1 recolors both text and links, types 2 and 3 recolor only the text, and other types
     * are left unchanged.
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

    public void setOnItemSelectedListener(final AutoCompleteInterface listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // A net loss of exactly one character counts as a selection event, e.g. a backspace
        // (before 1, count 0) or replacing two characters with one.
        if (before - count == 1) {
            if (listener != null) {
                listener.onItemSelected();
            }
        }

        super.onTextChanged(s, start, before, count);
    }

    @Override
    public void setText(CharSequence text, final BufferType type) {
        // Upper-casing uses the default locale.
        if (mType == 7 || mType == 12) {
            text = text.toString().toUpperCase();
        }

        if (CAPreferences.getBoolean(CAPreference.TEXT_FORMATTING)) {
            CharSequence span = TextUtils.styleText(text);
            // Both branches store an editable buffer; below KitKat a non-empty styled result is
            // first copied into a SpannableStringBuilder.
            if (span != null && span.length() > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                span = new SpannableStringBuilder(span);
                super.setText(span, BufferType.EDITABLE);
            } else {
                super.setText(span, BufferType.EDITABLE);
            }
        } else {
            super.setText(text, BufferType.NORMAL);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (listener != null) {
            listener.onItemSelected();
        }
    }
}
