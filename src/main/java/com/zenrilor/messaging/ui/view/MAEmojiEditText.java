package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import com.zenrilor.messaging.ui.base.ContentListener;

/**
 * The app's message field: an MAEditText that also takes images, stickers and GIFs that the
 * keyboard inserts (reported to a ContentListener) and lets its owner act on the back key first.
 */
public class MAEmojiEditText extends MAEditText {

    private static final String[] CONTENT_MIME_TYPES = {"image/*"};

    private ContentListener mListener;
    private CodeBlockCallback mBackButtonCallback;

    public MAEmojiEditText(Context context) {
        super(context);
    }

    public MAEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gets the uri of each item the keyboard inserts, through onContentAdded.
     */
    public void setListener(ContentListener listener) {
        mListener = listener;
    }

    public CodeBlockCallback getBackButtonCallback() {
        return mBackButtonCallback;
    }

    /**
     * Runs when the back key is released while the keyboard is up. When it returns true the key
     * is consumed; otherwise the keyboard closes as usual.
     */
    public void setBackButtonCallback(CodeBlockCallback backButtonCallback) {
        mBackButtonCallback = backButtonCallback;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mBackButtonCallback != null && mBackButtonCallback.callback()) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Tells the keyboard that images may be committed, and hands each committed image to the
     * listener. Without a listener the keyboard's commit is refused.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        if (inputConnection == null) {
            return null;
        }
        EditorInfoCompat.setContentMimeTypes(editorInfo, CONTENT_MIME_TYPES);
        return InputConnectionCompat.createWrapper(inputConnection, editorInfo, (inputContentInfo, flags, opts) -> {
            if (mListener == null) {
                return false;
            }
            // From Android 7.1 the keyboard may grant read access to the content only on request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                    && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    return false;
                }
            }
            mListener.onContentAdded(inputContentInfo.getContentUri());
            return true;
        });
    }
}
