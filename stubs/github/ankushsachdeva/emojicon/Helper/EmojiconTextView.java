// Stand-in for the ankushsachdeva emojicon library (not served here): a TextView that sizes emoji.
package github.ankushsachdeva.emojicon.Helper;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows text with its emoji drawn at the emoji size (in pixels, by default the text size) instead
 * of the text size. With the system default switched on, emoji are left as ordinary text.
 */
public class EmojiconTextView extends TextView {

    private int mEmojiconSize;
    private boolean mUseSystemDefault;

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEmojiconSize = (int) getTextSize();
    }

    /**
     * Emoji size in pixels; the emoji of the current text take the new size at once.
     */
    public void setEmojiconSize(int pixels) {
        mEmojiconSize = pixels;
        CharSequence text = getText();
        if (text != null && text.length() > 0 && !mUseSystemDefault) {
            BufferType type = text instanceof Editable ? BufferType.EDITABLE
                    : text instanceof Spannable ? BufferType.SPANNABLE : BufferType.NORMAL;
            super.setText(sizeEmoji(text), type);
        }
    }

    /**
     * When true, emoji are not resized.
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        mUseSystemDefault = useSystemDefault;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null || mUseSystemDefault || mEmojiconSize <= 0) {
            super.setText(text, type);
        } else {
            super.setText(sizeEmoji(text), type);
        }
    }

    /**
     * A copy of the text with each emoji spanned to the emoji size, replacing earlier emoji sizes.
     */
    private CharSequence sizeEmoji(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (EmojiSizeSpan old : builder.getSpans(0, builder.length(), EmojiSizeSpan.class)) {
            builder.removeSpan(old);
        }
        int i = 0;
        while (i < builder.length()) {
            int codePoint = Character.codePointAt(builder, i);
            int length = Character.charCount(codePoint);
            if (isEmoji(codePoint)) {
                builder.setSpan(new EmojiSizeSpan(mEmojiconSize), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += length;
        }
        return builder;
    }

    /**
     * Characters outside the basic plane and "other symbol" characters (e.g. ☀, ©) count as emoji.
     */
    private static boolean isEmoji(int codePoint) {
        return Character.isSupplementaryCodePoint(codePoint)
                || Character.getType(codePoint) == Character.OTHER_SYMBOL;
    }

    /**
     * The size span this view puts on emoji, told apart from the caller's own size spans.
     */
    private static final class EmojiSizeSpan extends AbsoluteSizeSpan {
        EmojiSizeSpan(int size) {
            super(size);
        }
    }
}
