package com.zenrilor.messaging.data;

import android.content.Context;

import com.zenrilor.messaging.database.ContactsDatabase;

/**
 * One row of ContactsDatabase's thread_labels table, shown as a tab of the inbox or in the label
 * lists. A row is a box (box set: the conversations of one kind, e.g. chats or groups), a tag
 * (tag_key set: a fixed fact such as gender) or a plain label the user made and files
 * conversations under.
 */
public class Label {

    /**
     * Ids of the boxes ContactsDatabase.insertBoxes seeds into a new database, in its insert
     * order: All, Chats, Groups, Unnamed, then Unread (Blocked gets 6).
     */
    public static final long LABEL_ID_ALL = 1L;
    public static final long LABEL_ID_CHATS = 2L;
    public static final long LABEL_ID_GROUPS = 3L;
    public static final long LABEL_ID_UNNAMED = 4L;
    public static final long LABEL_ID_UNREAD = 5L;

    private final long labelId;
    private final String name;
    private final int position;
    private final boolean visible;
    /**
     * The box number (0 chats, 1 groups, 2 unnamed, 3 blocked, 4 all, 5 unread), -1 for a label
     * or tag.
     */
    private final long boxId;
    private final boolean tag;

    /**
     * A new plain label, not stored yet: id -1 lets ContactsDatabase.addLabel pick the id and the
     * position. It is visible, as the table's default is.
     */
    public Label(String name) {
        this(-1L, name, -1, true, -1L, false);
    }

    /**
     * A stored row. boxId is -1 when the row's box is NULL.
     */
    public Label(long labelId, String name, int position, boolean visible, long boxId, boolean isTag) {
        this.labelId = labelId;
        this.name = name;
        this.position = position;
        this.visible = visible;
        this.boxId = boxId;
        this.tag = isTag;
    }

    public long getLabelId() {
        return labelId;
    }

    public String getName() {
        return name;
    }

    /**
     * Whether the label is shown as an inbox tab.
     */
    public boolean isVisible() {
        return visible;
    }

    public boolean isBox() {
        return boxId != -1L;
    }

    public long getBoxId() {
        return boxId;
    }

    /**
     * Boxes and tags are the app's own rows, which the user cannot delete; only plain labels are
     * not special.
     */
    public boolean isSpecial() {
        return isBox() || tag;
    }

    /**
     * Whether the conversation carries this label, read from the database on the calling thread.
     */
    public boolean getThreadStatus(Context context, long threadId) {
        return new ContactsDatabase(context).labelThreadStatus(threadId, labelId);
    }
}
