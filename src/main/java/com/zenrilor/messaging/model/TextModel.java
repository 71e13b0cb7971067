package com.zenrilor.messaging.model;

import android.content.Context;
import android.util.Log;

import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.smil.SmilHelper;

import java.io.UnsupportedEncodingException;

/**
 * The text part of an MMS slide, held as the part's bytes and decoded with the part's charset.
 */
public class TextModel extends RegionMediaModel {
    private final int mCharset;
    private String mText;

    /**
     * A charset of 0 (none given) is taken as ISO-8859-1.
     */
    public TextModel(Context context, String contentType, String src, int charset, byte[] data,
                     RegionModel region) {
        super(context, SmilHelper.ELEMENT_TAG_TEXT, contentType, src,
                data != null ? data : new byte[0], region);
        mCharset = charset == 0 ? CharacterSets.ISO_8859_1 : charset;
    }

    /**
     * The MIBenum of the text's charset, e.g. 106 for UTF-8.
     */
    public int getCharset() {
        return mCharset;
    }

    /**
     * Decoded once and kept. An unknown charset decodes with the platform default.
     */
    public synchronized String getText() {
        if (mText == null) {
            try {
                mText = new String(mData, CharacterSets.getMimeName(mCharset));
            } catch (UnsupportedEncodingException e) {
                Log.e("Mms/text", "Unsupported encoding: " + mCharset, e);
                mText = new String(mData);
            }
        }
        return mText;
    }
}
