/*
 * Collects a user's mood entries in a list that only accepts details labelled mood or
 * mood_journal. A journal added through add(UserDetail) does not become its own entry when the
 * list already has one; its notes are copied onto the last entry instead. Bulk adds always throw
 * and indexed adds reject journals, so entries arrive one at a time in sequence. getJournals then
 * turns every entry that has a journal into a JournalRecord. Each detail and its label must be
 * non-null, or getLabel().equals throws NullPointerException.
 */
package com.zenrilor.messaging.crushh.models;

import java.util.ArrayList;
import java.util.Collection;

public class UserDetails extends ArrayList<UserDetail> {
    private boolean finished = false;

    /**
     * Any other label returns false and the list is unchanged. For example, add(mood A) then
     * add(mood_journal with notes "x") leaves size 1 and sets A's notes to "x". On an empty list,
     * the journal itself is appended.
     */
    public boolean add(UserDetail userDetail) {
        if (userDetail.getLabel().equals("mood") || userDetail.getLabel().equals("mood_journal")) {
            if (userDetail.getLabel().equals("mood_journal") && size() > 0) {
                // Returns false when the last slot holds null, since there is no entry to attach
                // the notes to.
                if (get(size() - 1) == null) {
                    return false;
                }
                get(size() - 1).setNotes(userDetail.getNotes());
                return true;
            }
            return super.add(userDetail);
        }
        return false;
    }

    /**
     * Details with other labels are dropped silently, unlike add, which reports false.
     */
    public void add(int index, UserDetail userDetail) {
        if (userDetail.getLabel().equals("mood") || userDetail.getLabel().equals("mood_journal")) {
            if (userDetail.getLabel().equals("mood_journal")) {
                throw new IllegalArgumentException("mood_journal cannot be added outside of serial");
            }
            super.add(index, userDetail);
        }
    }

    public boolean addAll(Collection<? extends UserDetail> c) {
        throw new IllegalArgumentException("Please add one by one");
    }

    public boolean addAll(int index, Collection<? extends UserDetail> c) {
        throw new IllegalArgumentException("Please add one by one");
    }

    /**
     * Keeps list order and copies the timestamp, notes and mood value into each record; a list
     * with no journals gives an empty list, not null.
     */
    public ArrayList<JournalRecord> getJournals() {
        ArrayList<JournalRecord> journalRecords = new ArrayList<>();
        UserDetail userDetail;
        for (int i = 0; i < size(); i++) {
            userDetail = get(i);
            if (userDetail.hasJournal()) {
                journalRecords.add(new JournalRecord(userDetail.getTs(), userDetail.getNotes(), userDetail.getMoodValue()));
            }
        }
        return journalRecords;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * A plain flag stored with the list; nothing here sets or reads it except these accessors.
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
