package com.klinker.android.send_message;

import android.graphics.Bitmap;
import android.net.Uri;

import com.klinker.android.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shadows the served android-smsmms 5.2.6 Message (the app was written against a modified copy of
 * the library): every member of 5.2.6 as it was, plus what the app's calls need. A message may
 * carry a send type (0 SMS/MMS, 2 data, 3 group data, 4 incognito data, 12 follow), may name the
 * stored message its send updates instead of storing a new one, and a part may keep the content
 * URI its bytes came from.
 */
public class Message {

    private String text;
    private String subject;
    private String fromAddress;
    private String[] addresses;
    private Bitmap[] images;
    private String[] imageNames;
    private List<Part> parts = new ArrayList<>();
    private boolean save;
    private int delay;
    private Uri messageUri;
    private int type;
    private boolean updateMessageUri;
    private Uri messageUriToUpdate;

    public Message() {
        this("", new String[]{""});
    }

    public Message(String text, String address) {
        this(text, address.trim().split(" "));
    }

    public Message(String text, String address, String subject) {
        this(text, address.trim().split(" "), subject);
    }

    public Message(String text, String[] addresses) {
        this(text, addresses, new Bitmap[0], null);
    }

    public Message(String text, String[] addresses, String subject) {
        this(text, addresses, new Bitmap[0], subject);
    }

    public Message(String text, String address, Bitmap image) {
        this(text, address.trim().split(" "), new Bitmap[]{image});
    }

    public Message(String text, String address, Bitmap image, String subject) {
        this(text, address.trim().split(" "), new Bitmap[]{image}, subject);
    }

    public Message(String text, String[] addresses, Bitmap image) {
        this(text, addresses, new Bitmap[]{image});
    }

    public Message(String text, String[] addresses, Bitmap image, String subject) {
        this(text, addresses, new Bitmap[]{image}, subject);
    }

    public Message(String text, String address, Bitmap[] images) {
        this(text, address.trim().split(" "), images);
    }

    public Message(String text, String address, Bitmap[] images, String subject) {
        this(text, address.trim().split(" "), images, subject);
    }

    public Message(String text, String[] addresses, Bitmap[] images) {
        this(text, addresses, images, null);
    }

    public Message(String text, String[] addresses, Bitmap[] images, String subject) {
        this.text = text;
        this.addresses = addresses;
        this.images = images;
        this.subject = subject;
        this.save = true;
        this.delay = 0;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAddresses(String[] addresses) {
        this.addresses = addresses;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setAddress(String address) {
        this.addresses = new String[]{address};
    }

    public void setImages(Bitmap[] images) {
        this.images = images;
    }

    public void setImageNames(String[] imageNames) {
        this.imageNames = imageNames;
    }

    public void setImage(Bitmap image) {
        this.images = new Bitmap[]{image};
    }

    public void setAudio(byte[] audio) {
        addAudio(audio);
    }

    public void addAudio(byte[] audio) {
        addAudio(audio, null);
    }

    public void addAudio(byte[] audio, String name) {
        addMedia(audio, "audio/wav", name);
    }

    public void setVideo(byte[] video) {
        addVideo(video);
    }

    public void addVideo(byte[] video) {
        addVideo(video, null);
    }

    public void addVideo(byte[] video, String name) {
        addMedia(video, "video/3gpp", name);
    }

    public void setMedia(byte[] media, String mimeType) {
        addMedia(media, mimeType);
    }

    public void addMedia(byte[] media, String mimeType) {
        parts.add(new Part(media, mimeType, null));
    }

    public void addMedia(byte[] media, String mimeType, String name) {
        parts.add(new Part(media, mimeType, name));
    }

    /** Adds parts made elsewhere, such as ones read back from a stored MMS. */
    public void addParts(List<Part> newParts) {
        parts.addAll(newParts);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSave(boolean save) {
        this.save = save;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void addAddress(String address) {
        String[] old = addresses == null ? new String[0] : addresses;
        addresses = new String[old.length + 1];
        System.arraycopy(old, 0, addresses, 0, old.length);
        addresses[old.length] = address;
    }

    public void addImage(Bitmap image) {
        Bitmap[] old = images == null ? new Bitmap[0] : images;
        images = new Bitmap[old.length + 1];
        System.arraycopy(old, 0, images, 0, old.length);
        images[old.length] = image;
    }

    public String getText() {
        return text;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String[] getAddresses() {
        return addresses;
    }

    public Bitmap[] getImages() {
        return images;
    }

    public String[] getImageNames() {
        return imageNames;
    }

    public List<Part> getParts() {
        return parts;
    }

    public String getSubject() {
        return subject;
    }

    public boolean getSave() {
        return save;
    }

    public int getDelay() {
        return delay;
    }

    /** The send type: 0 SMS/MMS, 2 data, 3 group data, 4 incognito data, 12 follow. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Whether the send updates the stored message at getMessageUriToUpdate(). */
    public boolean getUpdateMessageUri() {
        return updateMessageUri;
    }

    public void setUpdateMessageUri(boolean updateMessageUri) {
        this.updateMessageUri = updateMessageUri;
    }

    public Uri getMessageUriToUpdate() {
        return messageUriToUpdate;
    }

    public void setMessageUriToUpdate(Uri messageUriToUpdate) {
        this.messageUriToUpdate = messageUriToUpdate;
    }

    public static byte[] bitmapToByteArray(Bitmap image) {
        byte[] output = new byte[0];
        if (image == null) {
            Log.v("Message", "image is null, returning byte array of size 0");
            return output;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            output = stream.toByteArray();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
        return output;
    }

    public Uri getMessageUri() {
        return messageUri;
    }

    public void setMessageUri(Uri messageUri) {
        this.messageUri = messageUri;
    }

    /** One attachment: its bytes, MIME type, file name and, when known, the URI it was read from. */
    public static final class Part {
        private final byte[] media;
        private final String contentType;
        private final String name;
        private final Uri contentUri;

        public Part(byte[] media, String contentType, String name) {
            this(media, contentType, name, null);
        }

        public Part(byte[] media, String contentType, String name, Uri contentUri) {
            this.media = media;
            this.contentType = contentType;
            this.name = name;
            this.contentUri = contentUri;
        }

        public byte[] getMedia() {
            return media;
        }

        public String getContentType() {
            return contentType;
        }

        public String getName() {
            return name;
        }

        public Uri getContentUri() {
            return contentUri;
        }
    }
}
