package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;

/**
 * The app's text field. Its type (the "type" attribute of the CATextView styleable) picks the
 * colour, font and size from FontManager, and they follow live preference changes through
 * LiveViewManager.
 */
public class MAEditText extends AppCompatEditText {

    private Context mContext;
    private int mType = 1;

    public MAEditText(Context context) {
        super(context);
        // init reads app preferences and registers listeners, so it is skipped in the layout
        // editor preview.
        if (!isInEditMode()) {
            init(context, null);
        }
    }

    public MAEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        if (attrs != null) {
            // Text fields take the same "type" attribute as CATextView: index 0, default 1.
            TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CATextView);
            mType = styled.getInt(0, 1);
            styled.recycle();
        }

        setTextColor(FontManager.getTextColor(mContext, mType));

        // Only the types drawn in or on the theme colour (4 and 8 to 12) change colour on a theme
        // change; a background change recolours every type.
        if (mType == 4 || (mType >= 8 && mType <= 12)) {
            LiveViewManager.registerView(CAPreference.THEME, this, key -> postUiChange(() ->
                    setTextColor(FontManager.getTextColor(mContext, mType))));
        }
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> postUiChange(() ->
                setTextColor(FontManager.getTextColor(mContext, mType))));

        LiveViewManager.registerView(CAPreference.FONT_FAMILY, this, key -> postUiChange(() -> setTypeface(FontManager.getFont(mContext, mType))));
        LiveViewManager.registerView(CAPreference.FONT_WEIGHT, this, key -> postUiChange(() -> setTypeface(FontManager.getFont(mContext, mType))));
        LiveViewManager.registerView(CAPreference.FONT_SIZE, this, key -> postUiChange(() ->
                setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(mContext, mType))));
    }

    /**
     * Runs the change at once; if that throws, for example off the UI thread, it is retried on
     * the view's message queue.
     */
    private void postUiChange(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            post(runnable);
        }
    }
}
