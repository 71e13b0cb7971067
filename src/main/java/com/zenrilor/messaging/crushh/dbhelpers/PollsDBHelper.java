/*
 * Stores poll data in the local SQLite database reached through getDB and reads it back into model
 * objects. The data covers moderation results, follow-on conversation rows, polls waiting for
 * answers, the poll list, and per-poll answers and winners. Answers and winners are kept as one
 * JSON array per poll id. New entries are merged in by reading the stored list, dropping the
 * entries the new ones replace, and writing the merged list back. A single helper instance is
 * shared through getInstance. The read methods catch every exception: list readers return whatever
 * they had built so far, and single-item readers return null.
 */
package com.zenrilor.messaging.crushh.dbhelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrilor.messaging.crushh.events.PollReceivedEvent;
import com.zenrilor.messaging.crushh.models.Answers;
import com.zenrilor.messaging.crushh.models.Poll;
import com.zenrilor.messaging.crushh.models.PollModerateResults;
import com.zenrilor.messaging.crushh.models.Questions;
import com.zenrilor.poll.models.ChoicesItem;
import com.zenrilor.poll.models.PollDiscussionsItem;
import com.zenrilor.poll.models.PollItem;
import com.zenrilor.poll.models.PollItems;
import com.zenrilor.poll.models.RespondentsItem;
import com.zenrilor.poll.models.TextAnswersItem;
import com.zenrilor.poll.models.WinnersItem;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PollsDBHelper extends BasePollDBHelper {

    /**
     * The one shared helper. getInstance creates it on first use, and every later call returns it.
     */
    private static PollsDBHelper mHelper;

    private PollsDBHelper(final Context context) {
        super(context);
    }

    /**
     * Only the first call uses its argument, and it keeps that context's application context
     * rather than the caller's context. Later calls return the existing helper and ignore the
     * context passed in.
     */
    public static PollsDBHelper getInstance(final Context context) {
        if (mHelper == null) {
            mHelper = new PollsDBHelper(context.getApplicationContext());
        }

        return mHelper;
    }

    /**
     * Writes one moderation row keyed by pollId. For example, status 205 is stored as "Rejected",
     * and 207 is stored as an empty label. winnerSelected goes in as a Boolean, and
     * getAllPollsModeratedArrayList turns it back into a flag by testing the stored integer
     * against 1.
     */
    public void addPollModerationResults(long pollId, String title, long status, boolean winnerSelected, String bidType, String reason) {
        // Status codes are stored as their text labels; unknown codes become empty.
        String statusString = "";

        if (status == 204L) {
            statusString = "Opened";
        } else if (status == 205L) {
            statusString = "Rejected";
        } else if (status == 206L) {
            statusString = "Closed";
        } else if (status == 208L) {
            statusString = "OpenedSMS";
        }

        final ContentValues values = new ContentValues();
        values.put("id", pollId);
        values.put("poll_title", title);
        values.put("poll_moderation_status", statusString);
        values.put("poll_winner_selected", winnerSelected);
        values.put("poll_bid_type", bidType);
        values.put("poll_moderation_rejected_reason", reason);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that result is
        // discarded here, so a failed write goes unnoticed.
        this.getDB().insert("polls_moderation_results", null, values);
    }


    /**
     * A null item is ignored, so callers may pass an unchecked value from a response.
     */
    public void add(PollDiscussionsItem item) {
        if (item == null) {
            return;
        }
        this.update(item);
    }

    /**
     * Copies every field of the discussion item into a new follow_conversation_table row. The
     * synchronized modifier locks the shared helper, so two of these writes cannot interleave.
     */
    private synchronized void update(PollDiscussionsItem item) {
        final ContentValues values = new ContentValues();
        values.put("thread_id", item.getThreadId());
        values.put("creator_or_recipient", item.getParticipationType());
        values.put("recipient_user_id", item.getRecipientUserId());
        values.put("creator_user_id", item.getCreatorUserId());
        values.put("follow_on_discussion_status", item.getStatus());
        values.put("follow_recipient_number", item.getFollowNumber());
        values.put("follow_conversation_title", item.getTitle());
        values.put("poll_id", item.getPollId());
        values.put("recipient_nickname", item.getNickName());

        this.getDB().insert("follow_conversation_table", null, values);

    }

    /**
     * Finds the conversation row for a thread id and rebuilds it as a PollDiscussionsItem. Returns
     * null when no row matches or when reading fails.
     */
    public PollDiscussionsItem getPollDiscussionItem(final long threadID) {
        PollDiscussionsItem item = null;

        Cursor cursor = null;
        try {
            cursor = this.getDB().query("follow_conversation_table",
                    new String[]{"thread_id", "creator_or_recipient", "recipient_user_id", "creator_user_id", "recipient_nickname", "follow_on_discussion_status",
                            "follow_recipient_number", "follow_conversation_title", "poll_id", "recipient_nickname"}, "thread_id=?",
                    new String[]{String.valueOf(threadID)}, null, null, null);
            // Only the first matching row is used; any later rows with the same thread id are
            // ignored.
            if (cursor != null && cursor.moveToFirst()) {
                final String threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
                final String participationType = cursor.getString(cursor.getColumnIndex("creator_or_recipient"));
                final String recipientUserId = cursor.getString(cursor.getColumnIndex("recipient_user_id"));
                final String creatorUserId = cursor.getString(cursor.getColumnIndex("creator_user_id"));
                final String status = cursor.getString(cursor.getColumnIndex("follow_on_discussion_status"));
                final String followNumber = cursor.getString(cursor.getColumnIndex("follow_recipient_number"));
                final String title = cursor.getString(cursor.getColumnIndex("follow_conversation_title"));
                final String pollID = cursor.getString(cursor.getColumnIndex("poll_id"));
                final String recipient = cursor.getString(cursor.getColumnIndex("recipient_nickname"));

                item = new PollDiscussionsItem();
                item.setThreadId(threadId);
                item.setParticipationType(participationType);
                item.setRecipientUserId(recipientUserId);
                item.setCreatorUserId(creatorUserId);
                item.setStatus(status);
                item.setFollowNumber(followNumber);
                item.setTitle(title);
                // poll_id is read as text and parsed with Integer.parseInt. A null or non-numeric
                // value throws NumberFormatException, and the catch below handles it.
                item.setPollId(Integer.parseInt(pollID));
                item.setNickName(recipient);
            }
        } catch (final Exception e) {
            // item has already been assigned by the time the parse can throw, so resetting it
            // keeps a half-filled object from being returned.
            e.printStackTrace();
            item = null;
        } finally {
            // The cursor is closed on every path, including when the query or parse fails.
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Same lookup and rebuild as getPollDiscussionItem, but matched on poll_id, again taking only
     * the first matching row.
     */
    public PollDiscussionsItem getPollDiscussionItemByPollId(final long pollIdParam) {
        PollDiscussionsItem item = null;

        Cursor cursor = null;
        try {
            cursor = this.getDB().query("follow_conversation_table",
                    new String[]{"thread_id", "creator_or_recipient", "recipient_user_id", "creator_user_id", "recipient_nickname", "follow_on_discussion_status",
                            "follow_recipient_number", "follow_conversation_title", "poll_id", "recipient_nickname"}, "poll_id=?",
                    new String[]{String.valueOf(pollIdParam)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final String threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
                final String participationType = cursor.getString(cursor.getColumnIndex("creator_or_recipient"));
                final String recipientUserId = cursor.getString(cursor.getColumnIndex("recipient_user_id"));
                final String creatorUserId = cursor.getString(cursor.getColumnIndex("creator_user_id"));
                final String status = cursor.getString(cursor.getColumnIndex("follow_on_discussion_status"));
                final String followNumber = cursor.getString(cursor.getColumnIndex("follow_recipient_number"));
                final String title = cursor.getString(cursor.getColumnIndex("follow_conversation_title"));
                final String pollID = cursor.getString(cursor.getColumnIndex("poll_id"));
                final String recipient = cursor.getString(cursor.getColumnIndex("recipient_nickname"));

                item = new PollDiscussionsItem();
                item.setThreadId(threadId);
                item.setParticipationType(participationType);
                item.setRecipientUserId(recipientUserId);
                item.setCreatorUserId(creatorUserId);
                item.setStatus(status);
                item.setFollowNumber(followNumber);
                item.setTitle(title);
                // Same parse as in the thread-id lookup. A bad poll_id ends in the catch below and
                // the method returns null.
                item.setPollId(Integer.parseInt(pollID));
                item.setNickName(recipient);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            // Resets the partly built item for the same reason as in getPollDiscussionItem.
            item = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Stores a poll to answer, its questions as the JSON list getAllPollsArrayList decodes, and
     * tells the poll card (PollReceivedEvent) to reload.
     */
    public void add(final Poll poll) {
        final ContentValues values = new ContentValues();
        // The id is written as text. getAllPollsArrayList reads it back with Long.valueOf, so it
        // must stay a plain number.
        values.put("id", String.valueOf(poll.getPollId()));
        values.put("questions", new Gson().toJson(poll.getQuestions()));
        values.put("credits_per_response", poll.getCreditsPerResponse());
        values.put("is_in_house_questionnaire", poll.isInHouseQuestionnaire());
        values.put("poll_title", poll.getPollTitle());
        this.getDB().insert("polls_table", null, values);
        // The event is posted whether or not the insert succeeded, because insert does not throw
        // on failure.
        EventBus.getDefault().post(new PollReceivedEvent());
    }

    /**
     * Wraps the single answer in a new list so that addAnswers, which appends to the list it
     * receives, never changes a list the caller owns.
     */
    public void add(final long pollId, final Answers answers) {
        final ArrayList<Answers> itemList = new ArrayList<Answers>();
        itemList.add(answers);
        this.addAnswers(pollId, itemList);
    }

    /**
     * Merges new answers into the poll's stored list, one answer per question id, and the new
     * answers win. The list passed in is changed in place and then written as the poll's whole
     * answer set.
     */
    public void addAnswers(final long pollId, ArrayList<Answers> itemList) {
        // An empty or null list returns before the stored row is read, so the existing answers are
        // left untouched.
        if (itemList == null || itemList.size() == 0) {
            return;
        }

        final ArrayList<Answers> existItems = getAnswers(pollId);
        // getAnswers gives null when the stored JSON itself decodes to null. In that case the new
        // list is written on its own.
        if (existItems != null) {
            final ArrayList<Answers> removedItems = new ArrayList<Answers>();
            for (final Answers item : itemList) {
                for (final Answers existItem : existItems) {
                    // Every stored answer whose question id matches an incoming one is marked. For
                    // example, incoming [q1:A'] against stored [q1:A, q2:B] marks A.
                    if (item.getQuestionId() == existItem.getQuestionId()) {
                        removedItems.add(existItem);
                    }
                }
            }
            // Appending before removing gives [A', A, B]. Removing the marked ones gives [A', B]:
            // the new answers come first, followed by the stored answers that survive.
            itemList.addAll(existItems);
            itemList.removeAll(removedItems);
        }

        this.updateAnwers(pollId, itemList);
    }

    /**
     * Same merge as addAnswers, keyed on choice id together with question id. Text-answer winners
     * all carry choice id -1. Storing any of them therefore replaces earlier -1 entries for the
     * same question only.
     */
    public void addWinners(final long pollId, ArrayList<WinnersItem> itemList) {
        if (itemList == null || itemList.size() == 0) {
            return;
        }

        final ArrayList<WinnersItem> existItems = getWinners(pollId);
        if (existItems != null) {
            final ArrayList<WinnersItem> removedItems = new ArrayList<WinnersItem>();
            for (final WinnersItem item : itemList) {
                for (final WinnersItem existItem : existItems) {
                    // Both ids must match. An incoming winner for choice 3 on question 7 replaces
                    // a stored choice 3 on question 7, but not a stored choice 3 on question 8.
                    if (item.getChoiceId() == existItem.getChoiceId()
                            && item.getQuestionId() == existItem.getQuestionId()) {
                        removedItems.add(existItem);
                    }
                }
            }
            itemList.addAll(existItems);
            itemList.removeAll(removedItems);
        }

        // The merged list becomes the poll's full stored winner set.
        this.updateWinners(pollId, itemList);
    }

    /**
     * Deletes every polls_table row with this id. The long is written into the where clause
     * directly, which works because it can only render as digits and an optional minus sign.
     */
    public void removePoll(final long pollId) {
        this.getDB().delete("polls_table", "id = " + pollId, null);
        Log.d(TAG, "Removed poll id: " + pollId);
    }

    /**
     * Drops the poll's whole stored answer list. It does not remove any single answer.
     */
    public void removePollAnswer(final long pollId) {
        this.getDB().delete("polls_answers_table", "id = " + pollId, null);
        Log.d(TAG, "Removed poll id: " + pollId);
    }

    /**
     * Serializes the whole list into one JSON array and writes it under pollId in
     * polls_answers_table. getAnswers reads the first row for that id.
     */
    private synchronized void updateAnwers(final long pollId, ArrayList<Answers> answerslist) {
        final Gson gson = new Gson();
        final String mAnswersString = gson.toJson(answerslist, ArrayList.class);

        final ContentValues values = new ContentValues();
        values.put("id", pollId);
        values.put("answers", mAnswersString);

        // The log shows the new row id, or -1 when insert failed.
        final long id = this.getDB().insert("polls_answers_table", null, values);
        Log.d(TAG, "Inserted/updated poll answers id: " + id);
    }

    /**
     * Same write as updateAnwers, but into poll_winners_table and the winners column. getWinners
     * decodes it.
     */
    private synchronized void updateWinners(final long pollId, ArrayList<WinnersItem> answerslist) {
        final Gson gson = new Gson();
        final String mAnswersString = gson.toJson(answerslist, ArrayList.class);

        final ContentValues values = new ContentValues();
        values.put("id", pollId);
        values.put("winners", mAnswersString);

        final long id = this.getDB().insert("poll_winners_table", null, values);
        Log.d(TAG, "Inserted/updated poll winners id: " + id);
    }

    /**
     * Returns the poll's stored answers. The list is empty when no row exists or when reading or
     * decoding fails. It is null when the stored text decodes to null, since Gson.fromJson returns
     * null for null input.
     */
    public ArrayList<Answers> getAnswers(final long pollID) {
        ArrayList<Answers> list = new ArrayList<Answers>();
        Cursor cursor = null;
        try {
            cursor = this.getDB().query("polls_answers_table", new String[]{"answers"},
                    "id=?",
                    new String[]{String.valueOf(pollID)}, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                final String answers = cursor.getString(cursor.getColumnIndex("answers"));
                // The anonymous TypeToken subclass keeps the element type, so Gson builds Answers
                // objects instead of generic maps.
                final Type listType = new TypeToken<ArrayList<Answers>>() {
                }.getType();
                final Gson gson = new Gson();
                // If fromJson throws, list keeps its initial empty value, because the assignment
                // never happens.
                list = gson.fromJson(answers, listType);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Winner counterpart of getAnswers, with the same empty and null results. addWinners relies on
     * both.
     */
    public ArrayList<WinnersItem> getWinners(final long pollID) {
        ArrayList<WinnersItem> list = new ArrayList<WinnersItem>();
        Cursor cursor = null;
        try {
            cursor = this.getDB().query("poll_winners_table", new String[]{"winners"},
                    "id=?",
                    new String[]{String.valueOf(pollID)}, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                final String winners = cursor.getString(cursor.getColumnIndex("winners"));
                final Type listType = new TypeToken<ArrayList<WinnersItem>>() {
                }.getType();
                final Gson gson = new Gson();
                list = gson.fromJson(winners, listType);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Reads every polls_table row, in no stated order, and rebuilds each Poll with its questions
     * decoded from the JSON that add(Poll) stored.
     */
    public ArrayList<Poll> getAllPollsArrayList() {
        ArrayList<Poll> list = new ArrayList<Poll>();
        Cursor cursor = null;
        try {
            cursor = this.getDB().query("polls_table",
                    new String[]{"id", "questions", "poll_in_house_type",
                            "credits_per_response", "is_connect_mei_poll",
                            "is_in_house_questionnaire", "poll_title"}, null,
                    null, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                // The try wraps the whole loop. An exception on one row stops the scan, and the
                // rows already added are still returned.
                do {
                    final String questions = cursor.getString(cursor.getColumnIndex("questions"));
                    final Type listType = new TypeToken<ArrayList<Questions>>() {
                    }.getType();
                    final Gson gson = new Gson();
                    final Poll item = new Poll();

                    final String pollId = cursor.getString(cursor.getColumnIndex("id"));
                    final String pollInHouseType = cursor.getString(cursor.getColumnIndex("poll_in_house_type"));
                    final String creditsPerResponse = cursor.getString(cursor.getColumnIndex("credits_per_response"));
                    // Flags are stored as integers, so only 1 counts as true. 0 and any other
                    // value read as false.
                    final boolean isConnectMeiPoll = cursor.getInt(cursor.getColumnIndex("is_connect_mei_poll")) == 1;
                    final boolean isInHouseQuestionnaire = cursor.getInt(cursor.getColumnIndex("is_in_house_questionnaire")) == 1;
                    final String pollTitle = cursor.getString(cursor.getColumnIndex("poll_title"));

                    item.setQuestions(gson.fromJson(questions, listType));
                    // Long.valueOf throws on a null or non-numeric id, which stops the scan as
                    // described above.
                    item.setPollId(Long.valueOf(pollId));
                    item.setPollInHouseType(pollInHouseType);
                    item.setCreditsPerResponse(creditsPerResponse);
                    item.setConnectMeiPoll(isConnectMeiPoll);
                    item.setInHouseQuestionnaire(isInHouseQuestionnaire);
                    item.setPollTitle(pollTitle);
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Reads every moderation row into a PollModerateResults. The status comes back as the text
     * label chosen in addPollModerationResults, not as the numeric code.
     */
    public ArrayList<PollModerateResults> getAllPollsModeratedArrayList() {
        ArrayList<PollModerateResults> list = new ArrayList<PollModerateResults>();
        Cursor cursor = null;
        try {
            cursor = this.getDB().query("polls_moderation_results",
                    new String[]{"id", "poll_title", "poll_moderation_status", "poll_bid_type", "poll_winner_selected", "poll_moderation_rejected_reason"}, null,
                    null, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    final PollModerateResults item = new PollModerateResults();

                    final long pollId = cursor.getLong(cursor.getColumnIndex("id"));
                    final String pollTitle = cursor.getString(cursor.getColumnIndex("poll_title"));
                    final String rejectedReason = cursor.getString(cursor.getColumnIndex("poll_moderation_rejected_reason"));
                    final String moderatedStatus = cursor.getString(cursor.getColumnIndex("poll_moderation_status"));
                    final String bidType = cursor.getString(cursor.getColumnIndex("poll_bid_type"));
                    // Reverses the Boolean-to-integer storage done in addPollModerationResults.
                    final boolean isWinnerSelected = cursor.getInt(cursor.getColumnIndex("poll_winner_selected")) == 1;

                    item.setPollId(pollId);
                    item.setTitle(pollTitle);
                    item.setStatus(moderatedStatus);
                    item.setBidType(bidType);
                    item.setWinnerSelected(isWinnerSelected);
                    item.setRejectionReason(rejectedReason);
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            // As in getAllPollsArrayList, a failure keeps the rows read before it.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Removes every moderation row for this poll id.
     */
    public void removePollModeratedResults(final long pollId) {
        this.getDB().delete("polls_moderation_results", "id = " + pollId, null);
        Log.d(TAG, "Removed poll moderated results id: " + pollId);
    }

    /**
     * Empties four tables: polls_table, polls_answers_table, polls_moderation_results and
     * polls_to_moderate_table. Other tables such as follow_conversation_table, poll_winners_table
     * and poll_list_table keep their rows.
     */
    public void deleteAllData() {
        SQLiteDatabase db = this.getDB();
        db.delete("polls_table", null, null);
        db.delete("polls_answers_table", null, null);
        db.delete("polls_moderation_results", null, null);
        db.delete("polls_to_moderate_table", null, null);
        // The handle from getDB is closed after the deletes, so any later use depends on what
        // getDB returns after a close.
        db.close();
    }

    /**
     * Turns each choice into a WinnersItem keyed by its choice id and the given question id, then
     * hands the list to the merging addWinners.
     */
    public void addWinners(final long pollId, ArrayList<ChoicesItem> itemList, long questionId) {
        ArrayList<WinnersItem> winnerList = new ArrayList<>();
        for (int i = 0; i < itemList.size(); i++) {
            WinnersItem winner = new WinnersItem();
            winner.setChoiceId(itemList.get(i).getChoiceId());
            winner.setQuestionId(questionId);

            ArrayList<RespondentsItem> respondentsList = itemList.get(i).getRespondents();
            for (int j = 0; j < respondentsList.size(); j++) {
                winner.setAnswerId(respondentsList.get(j).getAnswerId());
            }

            winnerList.add(winner);
        }

        // The list is built fresh here, so the in-place merge in addWinners does not touch the
        // caller's choices.
        this.addWinners(pollId, winnerList);
    }

    /**
     * Turns each text answer into a winner that keeps its own answer id under the shared choice
     * id, then merges the list through addWinners.
     */
    public void addWinnersText(final long pollId, ArrayList<TextAnswersItem> itemList, long questionId) {
        ArrayList<WinnersItem> winnerList = new ArrayList<>();
        for (int i = 0; i < itemList.size(); i++) {
            WinnersItem winner = new WinnersItem();
            // -1 marks a text answer. The merge compares choice and question ids, so that is the
            // key these winners are merged on.
            winner.setChoiceId(-1L);
            winner.setQuestionId(questionId);
            winner.setAnswerId(itemList.get(i).getAnswerId());

            winnerList.add(winner);
        }

        this.addWinners(pollId, winnerList);
    }

    /**
     * Stores each poll in the list. A null poll list returns without writing anything.
     */
    public void add(PollItems itemList) {

        if (itemList.getPollList() == null) {
            return;
        }

        // Each element goes through the private add, which skips null entries instead of failing.
        for (PollItem poll : itemList.getPollList()) {
            add(poll);
        }
    }

    /**
     * Skips a null entry; otherwise writes the item through update.
     */
    private void add(PollItem item) {
        if (item == null) {
            return;
        }

        this.update(item);
    }

    /**
     * Writes one poll_list_table row. It is synchronized on the shared helper, like the other
     * update methods.
     */
    private synchronized void update(PollItem item) {

        final ContentValues values = new ContentValues();
        values.put("id", item.getPollId());
        values.put("poll_title", item.getTitle());
        values.put("poll_description", item.getDescription());
        values.put("poll_campaign_type", item.getCampaignType());
        values.put("poll_closed_date", item.getClosedDate());
        values.put("poll_approved_date", item.getApproveDate());
        values.put("poll_rejected_date", item.getRejectedDate());
        values.put("poll_created_time", item.getCreatedDate());
        values.put("poll_opened_time", item.getOpenedDate());
        values.put("poll_participant_type", item.getParticipationType());
        values.put("poll_status", item.getStatus());
        // Both flags go in as Booleans. The list readers turn them back into flags by testing the
        // stored integer against 1.
        values.put("is_connect_mei_poll", item.isConnectMeiPoll());
        values.put("poll_is_sms", item.isSmsType());

        // As with the other inserts, a failure returns -1 and is not checked.
        this.getDB().insert("poll_list_table", null, values);

    }

    /**
     * Reads every poll_list_table row, in no stated order, into PollItem objects. A failure
     * partway through keeps the items already read.
     */
    public ArrayList<PollItem> getAllPollsItemArrayList() {
        ArrayList<PollItem> list = new ArrayList<PollItem>();
        Cursor cursor = null;
        try {
            cursor = this.getDB().query("poll_list_table",
                    new String[]{"id", "poll_title", "poll_closed_date", "poll_approved_date", "poll_description",
                            "poll_campaign_type", "poll_rejected_date", "poll_created_time", "poll_opened_time", "poll_participant_type", "poll_status", "is_connect_mei_poll", "poll_is_sms"}, null,
                    null, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    final PollItem item = new PollItem();

                    final String pollId =  cursor.getString(cursor.getColumnIndex("id"));
                    final String pollTitle = cursor.getString(cursor.getColumnIndex("poll_title"));
                    final String pollDescription = cursor.getString(cursor.getColumnIndex("poll_description"));
                    final String campaignType = cursor.getString(cursor.getColumnIndex("poll_campaign_type"));
                    final String closedDate = cursor.getString(cursor.getColumnIndex("poll_closed_date"));
                    final String approvedDate = cursor.getString(cursor.getColumnIndex("poll_approved_date"));
                    final String rejectedDate = cursor.getString(cursor.getColumnIndex("poll_rejected_date"));
                    final String createdDate = cursor.getString(cursor.getColumnIndex("poll_created_time"));
                    final String openedDate = cursor.getString(cursor.getColumnIndex("poll_opened_time"));
                    final String participationType = cursor.getString(cursor.getColumnIndex("poll_participant_type"));
                    final String status = cursor.getString(cursor.getColumnIndex("poll_status"));
                    final boolean isConnectMeiPoll = cursor.getInt(cursor.getColumnIndex("is_connect_mei_poll")) == 1;
                    final boolean isSmsType = cursor.getInt(cursor.getColumnIndex("poll_is_sms")) == 1;

                    // The id is parsed as an int with Integer.parseInt. A stored value outside the
                    // int range, a null or a non-numeric value throws and stops the loop.
                    item.setPollId(Integer.parseInt(pollId));
                    item.setTitle(pollTitle);
                    item.setDescription(pollDescription);
                    item.setCampaignType(campaignType);
                    item.setClosedDate(closedDate);
                    item.setApproveDate(approvedDate);
                    item.setRejectedDate(rejectedDate);
                    item.setCreatedDate(createdDate);
                    item.setOpenedDate(openedDate);
                    item.setParticipationType(participationType);
                    item.setStatus(status);
                    item.setConnectMeiPoll(isConnectMeiPoll);
                    item.setSmsType(isSmsType);
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Runs the same unfiltered query as getAllPollsItemArrayList, with no ordering or limit, and
     * fills every item the same way, so it returns the same rows.
     */
    public ArrayList<PollItem> getLastPollsItemArrayList() {
        ArrayList<PollItem> list = new ArrayList<PollItem>();
        Cursor cursor = null;
        try {
            cursor = this.getDB().query("poll_list_table",
                    new String[]{"id", "poll_title", "poll_closed_date", "poll_approved_date", "poll_description",
                            "poll_campaign_type", "poll_rejected_date", "poll_created_time", "poll_opened_time", "poll_participant_type", "poll_status", "is_connect_mei_poll", "poll_is_sms"}, null,
                    null, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    final PollItem item = new PollItem();

                    final String pollId =  cursor.getString(cursor.getColumnIndex("id"));
                    final String pollTitle = cursor.getString(cursor.getColumnIndex("poll_title"));
                    final String closedDate = cursor.getString(cursor.getColumnIndex("poll_closed_date"));
                    final String pollDescription = cursor.getString(cursor.getColumnIndex("poll_description"));
                    final String campaignType = cursor.getString(cursor.getColumnIndex("poll_campaign_type"));
                    final String approvedDate = cursor.getString(cursor.getColumnIndex("poll_approved_date"));
                    final String rejectedDate = cursor.getString(cursor.getColumnIndex("poll_rejected_date"));
                    final String createdDate = cursor.getString(cursor.getColumnIndex("poll_created_time"));
                    final String openedDate = cursor.getString(cursor.getColumnIndex("poll_opened_time"));
                    final String participationType = cursor.getString(cursor.getColumnIndex("poll_participant_type"));
                    final String status = cursor.getString(cursor.getColumnIndex("poll_status"));
                    final boolean isConnectMeiPoll = cursor.getInt(cursor.getColumnIndex("is_connect_mei_poll")) == 1;
                    final boolean isSmsType = cursor.getInt(cursor.getColumnIndex("poll_is_sms")) == 1;

                    // Same int parse as in getAllPollsItemArrayList, with the same effect on
                    // values that are out of range, null or non-numeric.
                    item.setPollId(Integer.parseInt(pollId));
                    item.setTitle(pollTitle);
                    item.setDescription(pollDescription);
                    item.setCampaignType(campaignType);
                    item.setClosedDate(closedDate);
                    item.setApproveDate(approvedDate);
                    item.setRejectedDate(rejectedDate);
                    item.setCreatedDate(createdDate);
                    item.setOpenedDate(openedDate);
                    item.setParticipationType(participationType);
                    item.setStatus(status);
                    item.setConnectMeiPoll(isConnectMeiPoll);
                    item.setSmsType(isSmsType);
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            // The exception is printed and the items read before it are returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

}
