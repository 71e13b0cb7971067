package com.zenrilor.messaging.database.model;

import android.database.Cursor;

/**
 * One conversation of the local database, kept in the conversation table. Its id is the system
 * thread id, and phone_numbers lists the recipients separated by ", ".
 */
public class Conversation implements DatabaseTable {

    public static final String TABLE = "conversation";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_PINNED = "pinned";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_PHONE_NUMBERS = "phone_numbers";
    public static final String COLUMN_SNIPPET = "snippet";
    public static final String COLUMN_IMAGE_URI = "image_uri";
    public static final String COLUMN_ID_MATCHER = "id_matcher";
    public static final String COLUMN_MUTE = "mute";
    public static final String COLUMN_BLOCKED = "blocked";
    /**
     * The box of the conversation: 0 for a chat with a saved contact, 1 for a group and 2 for an
     * unknown sender, as in ContactsDatabase's user_threads.
     */
    public static final String COLUMN_FOLDER_ID = "folder_id";
    /**
     * Comma separated label ids, e.g. "3,7,9", or null without labels.
     */
    public static final String COLUMN_LABELS = "labels";
    /**
     * Gson JSON of the Mei messages exchanged with the conversation's contact.
     */
    public static final String COLUMN_MEI_MESSAGES = "mei_messages";
    public static final String COLUMN_MESSAGE_COUNT = "message_count";
    public static final String COLUMN_HAS_ERROR = "has_error";

    /**
     * True while the conversation holds a message that failed to send.
     */
    public boolean mHasError;

    private long id;
    private int color;
    private boolean pinned;
    private boolean read;
    private long timestamp;
    private String title;
    private String phoneNumbers;
    private String snippet;
    private String imageUri;
    private String idMatcher;
    private boolean notificationsMute;
    private boolean blocked;
    private long folderId;
    private String labels;
    private String meiMessages;
    private int messageCount;

    @Override
    public String getCreateStatement() {
        return "create table if not exists " + TABLE + " ("
                + COLUMN_ID + " integer primary key, "
                + COLUMN_COLOR + " integer not null default 0, "
                + COLUMN_PINNED + " integer not null default 0, "
                + COLUMN_READ + " integer not null default 1, "
                + COLUMN_TIMESTAMP + " integer not null default 0, "
                + COLUMN_TITLE + " text not null default '', "
                + COLUMN_PHONE_NUMBERS + " text not null default '', "
                + COLUMN_SNIPPET + " text, "
                + COLUMN_IMAGE_URI + " text, "
                + COLUMN_ID_MATCHER + " text not null default '', "
                + COLUMN_MUTE + " integer not null default 0, "
                + COLUMN_BLOCKED + " integer not null default 0, "
                + COLUMN_FOLDER_ID + " integer not null default 0, "
                + COLUMN_LABELS + " text, "
                + COLUMN_MEI_MESSAGES + " text, "
                + COLUMN_MESSAGE_COUNT + " integer not null default 0, "
                + COLUMN_HAS_ERROR + " integer not null default 0);";
    }

    @Override
    public String[] getIndexStatements() {
        return new String[]{
                "create index if not exists id_matcher_conversation_index on " + TABLE + " (" + COLUMN_ID_MATCHER + ");",
                "create index if not exists timestamp_conversation_index on " + TABLE + " (" + COLUMN_TIMESTAMP + ");"
        };
    }

    /**
     * Columns are matched by name, so a partial projection fills only the fields it selects.
     */
    public void fillFromCursor(Cursor cursor) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            switch (cursor.getColumnName(i)) {
                case COLUMN_ID: id = cursor.getLong(i); break;
                case COLUMN_COLOR: color = cursor.getInt(i); break;
                case COLUMN_PINNED: pinned = cursor.getInt(i) == 1; break;
                case COLUMN_READ: read = cursor.getInt(i) == 1; break;
                case COLUMN_TIMESTAMP: timestamp = cursor.getLong(i); break;
                case COLUMN_TITLE: title = cursor.getString(i); break;
                case COLUMN_PHONE_NUMBERS: phoneNumbers = cursor.getString(i); break;
                case COLUMN_SNIPPET: snippet = cursor.getString(i); break;
                case COLUMN_IMAGE_URI: imageUri = cursor.getString(i); break;
                case COLUMN_ID_MATCHER: idMatcher = cursor.getString(i); break;
                case COLUMN_MUTE: notificationsMute = cursor.getInt(i) == 1; break;
                case COLUMN_BLOCKED: blocked = cursor.getInt(i) == 1; break;
                case COLUMN_FOLDER_ID: folderId = cursor.getLong(i); break;
                case COLUMN_LABELS: labels = cursor.getString(i); break;
                case COLUMN_MEI_MESSAGES: meiMessages = cursor.getString(i); break;
                case COLUMN_MESSAGE_COUNT: messageCount = cursor.getInt(i); break;
                case COLUMN_HAS_ERROR: mHasError = cursor.getInt(i) == 1; break;
                default: break;
            }
        }
    }

    /**
     * More than one recipient, e.g. "+15551234, +15555678".
     */
    public boolean isGroup() {
        return phoneNumbers != null && phoneNumbers.contains(", ");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean getPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(String phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getIdMatcher() {
        return idMatcher;
    }

    public void setIdMatcher(String idMatcher) {
        this.idMatcher = idMatcher;
    }

    public boolean getNotificationsMute() {
        return notificationsMute;
    }

    public void setNotificationsMute(boolean notificationsMute) {
        this.notificationsMute = notificationsMute;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public String getLabels() {
        return labels;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }

    public String getMeiMessages() {
        return meiMessages;
    }

    public void setMeiMessages(String meiMessages) {
        this.meiMessages = meiMessages;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }
}
