/*
 * Emoji-aware text view whose colour, typeface, size and emoji handling follow app preferences.
 * The XML attribute at index 0 sets mType, which chooses FontManager styling and special cases in
 * setText. setType registers LiveViewManager callbacks that re-apply styling when a preference
 * changes. setText uppercases types 7 and 12, enlarges text made only of one or two emoji, and
 * applies text formatting. A custom selection action mode adds an "add tag" item that sends the
 * selected text to TagSelectorHelperKt.
 */
package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.crushh.utillities.TagSelectorHelperKt;
import com.zenrilor.messaging.utils.TextUtils;

import github.ankushsachdeva.emojicon.Helper.EmojiconTextView;

import static com.zenrilor.messaging.enums.CAPreference.BACKGROUND;
import static com.zenrilor.messaging.enums.CAPreference.FONT_FAMILY;
import static com.zenrilor.messaging.enums.CAPreference.FONT_SIZE;
import static com.zenrilor.messaging.enums.CAPreference.FONT_WEIGHT;
import static com.zenrilor.messaging.enums.CAPreference.SYSTEM_DEFAULT_EMOJI;
import static com.zenrilor.messaging.enums.CAPreference.TEXT_FORMATTING;
import static com.zenrilor.messaging.enums.CAPreference.THEME;

public class MAEmojiTextView extends EmojiconTextView {

    private Context       mContext;
    /**
     * Defaults to 1 when there are no attributes; type 2 skips emoji scaling, 4 also follows
     * THEME, 7 and 12 are uppercased, and 1 to 3 matter to setOnColorBackground.
     */
    private int           mType = 1;

    public MAEmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor's preview init is skipped, so preferences and LiveViewManager are
        // never read there.
        if (!isInEditMode())
            init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        this.mContext = context;
        if(attrs != null){
            TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.MAEmojiTextView);
            // Read before setTextColor and setText below, because both depend on mType.
            mType = styled.getInt(0,1);
            styled.recycle();
        }

        setTextColor(FontManager.getTextColor(mContext, mType));

        //re-applies the text so that emojis get their sizing and styling
        setText(getText());

        setType(mType);
        // Inside the anonymous callback `this` is the callback, so the view is captured here.
        final MAEmojiTextView pThisView = this;

        setUseSystemDefault(CAPreferences.getBoolean(SYSTEM_DEFAULT_EMOJI));
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Id 66 must match the case in onActionItemClicked.
                menu.add(0, 66, 0, R.string.add_tag);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 66:
                        // Passes the selected range, or the whole text when the view is not
                        // focused.
                        TagSelectorHelperKt.addSelectedTextAsCustomTag(mContext, getContext(), pThisView,
                                getSelectedText());
                        actionMode.finish();
                        return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Runs whenever the mode ends, whether through the tag item or a dismissal.
                TagDataHandler.clearListeners();
            }
        });
    }

    /**
     * Each call registers the callbacks again; the FONT_FAMILY and FONT_WEIGHT lambdas capture the
     * argument `type`, while the others read the field mType when they run.
     */
    public void setType(int type){
        this.mType = type;
        if(mType == 4) {
            LiveViewManager.registerView(THEME, this, preference -> postUiChange(() -> setTextColor(FontManager.getTextColor(mContext, mType))));
        }
        LiveViewManager.registerView(FONT_FAMILY, this, preference -> postUiChange(() -> setTypeface(FontManager.getFont(mContext, type))));
        LiveViewManager.registerView(FONT_WEIGHT, this, preference -> postUiChange(() -> setTypeface(FontManager.getFont(mContext, type))));
        LiveViewManager.registerView(FONT_SIZE, this, preference -> postUiChange(() -> {
            setTextSize(TypedValue.COMPLEX_UNIT_SP,FontManager.getTextSize(mContext, mType));
            // Emoji size is 1.4 times the type-1 text size in pixels; for example 16 sp at density
            // 2 gives 32 px and then 44 px. The setText call then lets the emoji-only scaling
            // override this.
            setEmojiconSize((int) ((int) Units.spToPx(mContext, FontManager.getTextSize(mContext, 1))*1.4f));
            setText(getText());
        }));
        LiveViewManager.registerView(BACKGROUND, this, preference -> postUiChange(() -> setTextColor(FontManager.getTextColor(mContext, mType))));
        // setText ignores the BufferType argument and picks its own.
        LiveViewManager.registerView(TEXT_FORMATTING, this, preference -> postUiChange(() -> setText(getText(), BufferType.NORMAL)));
        LiveViewManager.registerView(SYSTEM_DEFAULT_EMOJI, this, preference ->
                postUiChange(() -> setUseSystemDefault(CAPreferences.getBoolean(SYSTEM_DEFAULT_EMOJI))));
    }

    /**
     * Type 1 also recolours links, types 2 and 3 recolour text only, and any other type is left
     * unchanged.
     */
    public void setOnColorBackground(boolean onColor){
        if(onColor){
            if(mType == 1) {
                setTextColor(ThemeManager.getTextOnColorPrimary());
                setLinkTextColor(ThemeManager.getTextOnColorPrimary());
            } else if(mType == 2 || mType == 3) {
                setTextColor(ThemeManager.getTextOnColorSecondary());
            }
        }
        else{
            if(mType == 1) {
                setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                setLinkTextColor(ThemeManager.getTextOnBackgroundPrimary());
            } else if(mType == 2 || mType == 3) {
                setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Uppercased before counting, so the counts below see the final text.
        if ((mType == 7 || mType == 12) && text != null) {
            text = text.toString().toUpperCase();
        }
        if (mType != 2) { //larger or smaller emoji
            // For "😀" the two surrogate chars give emojiCount 1 and nonEmoji -1, which takes the
            // 2.5x branch.
            int[] result = getNonEmojiCount(text);
            int emojiCount = result[0];
            int nonEmoji = result[1];
            if (emojiCount == 1 && nonEmoji <= 0) {
                //set emoji scale to 2.5 times larger than text
                if (CAPreferences.getBoolean(SYSTEM_DEFAULT_EMOJI)) {
                    // With system emoji the whole text size is scaled; otherwise only the emoji
                    // span size in pixels is set. Both use the type-1 size, not mType.
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(getContext(), 1) * 2.5f);
                } else {
                    setEmojiconSize((int) ((int) Units.spToPx(getContext(), FontManager.getTextSize(getContext(), 1)) * 2.5f));
                }
            } else if (emojiCount == 2 && nonEmoji <= 0) {
                //set emoji scale to 2 times larger than text
                if (CAPreferences.getBoolean(SYSTEM_DEFAULT_EMOJI)) {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(getContext(), 1) * 2f);
                } else {
                    // Unlike the other branches, this multiplies the truncated pixel size by the
                    // integer 2.
                    setEmojiconSize((int) Units.spToPx(getContext(), FontManager.getTextSize(getContext(), 1)) * 2);
                }
            } else {
                //set emoji scale to just a little larger than text
                if (CAPreferences.getBoolean(SYSTEM_DEFAULT_EMOJI)) {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(getContext(), 1));
                } else {
                    setEmojiconSize((int) ((int) Units.spToPx(getContext(), FontManager.getTextSize(getContext(), 1)) * 1.4f));
                }
            }
        }

        // Both branches ignore the caller's BufferType: formatted text is set as EDITABLE and
        // plain text as NORMAL.
        if (CAPreferences.getBoolean(TEXT_FORMATTING)) {
            CharSequence convertedText = TextUtils.styleText(text);
            // Null, empty or KitKat-and-later results are passed straight through.
            if (convertedText == null || convertedText.length() <= 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                super.setText(convertedText, BufferType.EDITABLE);
            } else { // below API 19 the styled text is wrapped in a SpannableStringBuilder
                super.setText(new SpannableStringBuilder(convertedText), BufferType.EDITABLE);
            }
        } else {
            super.setText(text, BufferType.NORMAL);
        }
    }

    /**
     * Returns {emoji, nonEmoji - 1}; null yields {0, 0}, which setText treats as ordinary text.
     */
    public static int[] getNonEmojiCount(CharSequence text){
        int[] result = new int[2];
        if(text == null){
            result[0] =0;
            result[1] =0;
            return result;
        }
        int emojiCount = 0;
        int nonEmoji = 0;
        // surrogate (19) and other-symbol (28) chars count as emoji halves
        for(int i = 0; i < text.toString().length(); i++) {
            int charType = Character.getType(text.toString().charAt(i));
            if(charType == 28 || charType == 19) {
                emojiCount += 1;
            } else {
                nonEmoji += 1;
            }
        }
        // Halving assumes two counted chars per emoji, so a lone one-char symbol rounds down to 0.
        // Subtracting one lets a single non-emoji char still pass the "<= 0" tests in setText; for
        // example "😀!" gives {1, 0}.
        result[0] =emojiCount / 2;
        result[1] =nonEmoji-1;
        return result;
    }

    /**
     * Lets preference callbacks change the view from any thread.
     */
    public void postUiChange(final Runnable runnable) {

        //runs the change directly, and posts it to the view's queue if that fails
        try {
            runnable.run();
        } catch (Exception ex) {
            // On failure the whole runnable runs again later, after any partial effects of the
            // first attempt.
            post(runnable);
        }
    }

    /**
     * Without focus the whole text is returned.
     */
    private CharSequence getSelectedText() {
        int min = 0;
        int max = getText().length();

        if (isFocused()) {
            final int selStart2 = getSelectionStart();
            final int selEnd2 =  getSelectionEnd();

            // Start and end are ordered because a selection can run backwards. They are clamped at
            // 0 because no selection reports -1, which yields an empty result.
            min = Math.max(0, Math.min(selStart2, selEnd2));
            max = Math.max(0, Math.max(selStart2, selEnd2));
        }
        return getText().subSequence(min, max);
    }
}
