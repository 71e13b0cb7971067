package com.zenrilor.messaging.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The slides of an MMS message, built from the parts of its PDU body.
 */
public class SlideshowModel extends Model implements Iterable<SlideModel> {
    private final List<SlideModel> mSlides = new ArrayList<>();

    private SlideshowModel() {
    }

    /**
     * Parts are taken in order. Each part that gives a media model (see MediaModelFactory; SMIL
     * and unsupported parts give none) joins the current slide, and a new slide starts when the
     * current one already holds media of the same kind. For example text, image, text, audio gives
     * two slides: [text, image] and [text, audio]. An empty body gives no slides.
     */
    public static SlideshowModel createFromPduBody(Context context, PduBody pb) {
        SlideshowModel slideshow = new SlideshowModel();
        SlideModel current = null;
        int count = pb != null ? pb.getPartsNum() : 0;
        for (int i = 0; i < count; i++) {
            PduPart part = pb.getPart(i);
            byte[] type = part.getContentType();
            if (type == null) {
                continue;
            }
            MediaModel media = MediaModelFactory.getGenericMediaModel(context, new String(type), part);
            if (media == null) {
                continue;
            }
            if (current == null || !current.canAdd(media)) {
                current = new SlideModel();
                slideshow.mSlides.add(current);
            }
            current.add(media);
        }
        return slideshow;
    }

    /**
     * The slides in order; read only.
     */
    @NonNull
    @Override
    public Iterator<SlideModel> iterator() {
        return Collections.unmodifiableList(mSlides).iterator();
    }

    /**
     * True when some slide holds a text part.
     */
    public boolean hasText() {
        return !getText().isEmpty();
    }

    /**
     * The text parts of all slides in order, joined by new lines.
     */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide) {
                if (media instanceof TextModel) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(((TextModel) media).getText());
                }
            }
        }
        return text.toString();
    }
}
