package com.zenrilor.messaging.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One slide of an MMS slideshow: the media shown together. Like a SMIL par, a slide holds at most
 * one text, one image or video, one audio and one vCard.
 */
public class SlideModel extends Model implements Iterable<MediaModel> {
    private final List<MediaModel> mMedia = new ArrayList<>();

    /**
     * True when the slide has no media of the same kind yet.
     */
    boolean canAdd(MediaModel media) {
        for (MediaModel m : mMedia) {
            boolean sameKind = (m.isText() && media.isText())
                    || ((m.isImage() || m.isVideo()) && (media.isImage() || media.isVideo()))
                    || (m.isAudio() && media.isAudio())
                    || (m.isVcard() && media.isVcard());
            if (sameKind) {
                return false;
            }
        }
        return true;
    }

    void add(MediaModel media) {
        mMedia.add(media);
    }

    /**
     * The media in the order of their parts in the message; read only.
     */
    @NonNull
    @Override
    public Iterator<MediaModel> iterator() {
        return Collections.unmodifiableList(mMedia).iterator();
    }
}
