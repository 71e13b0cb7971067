/*
 * Provides a recipient entry field that suggests contacts after the first typed character, splits
 * recipients on commas, and restyles itself when the font, background or mobile-only preferences
 * change. It reports recipient changes to an optional listener from chip clicks, suggestion picks
 * and single-character deletions. It also strips whitespace from clipboard text on paste. The
 * context it is created with must be a CACompatActivity.
 */
package com.zenrilor.messaging.ui.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OnRecipientChanged;
import com.zenrilor.messaging.ui.base.CACompatActivity;

public class AutoCompleteContactView extends RecipientEditTextView implements AdapterView.OnItemClickListener {
    public static final String TAG = AutoCompleteContactView.class.getSimpleName();
    /**
     * Optional; every notification checks it for null, so with no listener, changes are simply not
     * reported.
     */
    private OnRecipientChanged listener;
    private BaseRecipientAdapter mAdapter;
    private CACompatActivity mContext;

    public AutoCompleteContactView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // In a layout editor preview, setup is skipped, which leaves the adapter and the
        // preference callbacks unset.
        if (isInEditMode()) {
            return;
        }
        init(context);
    }

    private void init(Context context) {
        this.mContext = (CACompatActivity) context;
        this.mAdapter = new BaseRecipientAdapter(1, getContext());
        setThreshold(1);
        setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        setAdapter(this.mAdapter);
        setOnItemClickListener(this);
        // Each registration calls back with the new preference value; the handlers ignore that
        // value and read the font or theme again.
        LiveViewManager.registerView(CAPreference.FONT_FAMILY, this, s -> onFontFamilyChanged(s));
        LiveViewManager.registerView(CAPreference.FONT_WEIGHT, this, s -> onFontWeightChanged(s));
        LiveViewManager.registerView(CAPreference.FONT_SIZE, this, s -> onFontSizeChanged(s));
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, s -> onBackgroundChanged(s));
        LiveViewManager.registerView(CAPreference.MOBILE_ONLY, this, s -> onMobileOnlyChanged(s));
    }

    private void onFontFamilyChanged(String s) {
        setTypeface(FontManager.getFont(this.mContext));
    }

    private void onFontWeightChanged(String s) {
        setTypeface(FontManager.getFont(this.mContext));
    }

    private void onFontSizeChanged(String s) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(this.mContext, 1));
    }

    private void onBackgroundChanged(String s) {
        setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
    }

    private void onMobileOnlyChanged(String s) {
        BaseRecipientAdapter baseRecipientAdapter = this.mAdapter;
        if (baseRecipientAdapter != null) {
            // Reads the stored mobile-only flag, false when it is absent, and passes it to the
            // adapter's suggestion filter.
            baseRecipientAdapter.setShowMobileOnly(this.mContext.getPrefs().getBoolean("pref_key_mobile_only", false));
        }
    }

    @Override
    public void onClick(DrawableRecipientChip drawableRecipientChip, int i, float f, float f2) {
        Log.d(TAG, "onClick DrawableRecipientChip");
        // Notifies only for a chip that is already selected, and does so before super handles the
        // click.
        if (drawableRecipientChip.isSelected() && this.listener != null) {
            this.listener.onRecipientChanged();
        }
        super.onClick(drawableRecipientChip, i, f, f2);
    }

    public OnRecipientChanged getListener() {
        return this.listener;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d(TAG, "onItemClick AdapterView");
        // The listener runs 50 ms later, after super below has handled the picked item, so it sees
        // the updated recipients.
        new Handler().postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (AutoCompleteContactView.this.listener != null) {
                    AutoCompleteContactView.this.listener.onRecipientChanged();
                }
            }
        }, 50L);
        super.onItemClick(adapterView, view, position, id);
    }

    public void setOnItemChangedListener(OnRecipientChanged onRecipientChanged) {
        this.listener = onRecipientChanged;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Fires when the text shrinks by exactly one character, such as a single backspace
        // (lengthBefore 1, lengthAfter 0) or replacing 5 characters with 4.
        if (lengthBefore - lengthAfter == 1 && this.listener != null) {
            this.listener.onRecipientChanged();
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    Spannable getSpannable() {
        return getText();
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The paste hook runs before super applies the paste, and the original clip is then put
        // back. The cut and copy hooks run after super has already applied them.
        if (id == android.R.id.paste) {
            // The clip is captured before onTextPaste rewrites it, so the user's clipboard is the
            // same after the paste.
            ClipboardManager clipboardManager = (ClipboardManager) this.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData originalClip = clipboardManager.getPrimaryClip();
            onTextPaste();
            boolean pasted = super.onTextContextMenuItem(id);
            // With an empty clipboard there is nothing to restore.
            if (originalClip != null) {
                clipboardManager.setPrimaryClip(originalClip);
            }
            return pasted;
        }
        boolean onTextContextMenuItem = super.onTextContextMenuItem(id);
        if (id == android.R.id.cut) {
            onTextCut();
        } else if (id == android.R.id.copy) {
            onTextCopy();
        } else if (id == android.R.id.paste) {
            onTextPaste();
        }
        return onTextContextMenuItem;
    }

    /**
     * Empty hooks that run after a cut or copy has been applied.
     */
    public void onTextCopy() {
    }

    public void onTextCut() {
    }

    // Removes all whitespace from the text on the clipboard
    public void onTextPaste() {
        ClipboardManager clipboardManager = (ClipboardManager) this.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData primaryClip = clipboardManager.getPrimaryClip();
        // Only the first clip item is kept, coerced to text, with spaces, tabs and line breaks
        // removed; for example, 555 123 4567 pastes as 5551234567. An empty or missing clip is
        // left as it is.
        if (primaryClip != null && primaryClip.getItemCount() > 0) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ("" + primaryClip.getItemAt(0).coerceToText(this.mContext)).replaceAll("\\s", "")));
        }
    }
}
