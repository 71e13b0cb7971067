package com.zenrilor.messaging.ui.stream

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.loopj.android.http.RequestParams
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.constants.CrushhConstants
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.models.Answers
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.crushh.models.RichCardsActions
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.view.PollView
import com.zenrilor.messaging.utils.Utils

import cz.msebera.android.httpclient.entity.ContentType

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.LinkProperties

import java.io.FileNotFoundException
import java.util.Calendar

import org.jsoup.Jsoup
import org.jsoup.safety.Whitelist

class StreamItemBinder(private val adapter: StreamListAdapter) {

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    // Handles a stream card's response: records the answer, then runs the action the user chose.
    private fun onCampaignAnswered(richCardsActions: RichCardsActions?, responseStatusType: CrushhConstants.POLL_RESPONSE_STATUS_TYPE, richCard: RichCard, holder: StreamViewHolder, conversationId: Long) {
        // These params are shared by every branch; poll_id is added only when actions are present,
        // while both user ids are always sent.
        val params = RequestParams()

        if (richCardsActions != null) {
            params.put("poll_id", richCardsActions.pollId)
        }
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))

        val answers: Answers
        when (responseStatusType) {
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED -> {
                answers = Answers()
                // ANSWERED requires non-null actions; the !! throws otherwise.
                answers.setChoice_id(richCardsActions!!.choiceId)
                answers.questionId = richCardsActions.questionId
                answers.answerOrder = richCardsActions.questionOrder
                answers.status = "answered"
                PollsDBHelper.getInstance(holder.itemView.context).add(richCardsActions.pollId, answers)
                var intent: Intent? = null
                // Only the first non-empty target runs, checked in the order web link, phone call,
                // then message.
                if (!richCardsActions.urlToWebAction.isNullOrEmpty()) {
                    if (holder.itemView.context != null) {
                        val url = if (richCardsActions.urlToWebAction!!.contains("http"))
                            richCardsActions.urlToWebAction
                        else
                            "http://" + richCardsActions.urlToWebAction
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        holder.itemView.context.startActivity(intent)

                        val bundle = Bundle()
                        bundle.putInt("value", 1)
                        bundle.putString("title", richCard.title)
                        bundle.putString("url", richCard.footer)
                        bundle.putString("action", "url_to_web")
                        bundle.putString("type", richCard.richCardType)
                        mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                    }

                } else if (!richCardsActions.numberToCallAction.isNullOrEmpty()) {
                    if (holder.itemView.context != null) {
                        // ACTION_CALL places the call directly rather than opening the dialer,
                        // which needs the CALL_PHONE permission.
                        intent = Intent(Intent.ACTION_CALL)
                        intent.data = Uri.parse("tel:" + richCardsActions.numberToCallAction)
                        holder.itemView.context.startActivity(intent)

                        val bundle = Bundle()
                        bundle.putInt("value", 1)
                        bundle.putString("title", richCard.title)
                        bundle.putString("url", richCard.footer)
                        bundle.putString("action", "number_to_call")
                        bundle.putString("type", richCard.richCardType)
                        mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                    }

                } else if (!richCardsActions.numberToMessageAction.isNullOrEmpty()) {
                    if (holder.itemView.context != null) {
                        val threadId = Utils.getOrCreateThreadId(holder.itemView.context, richCardsActions.numberToMessageAction)
                        // The cast requires the item view's context to be a CACompatActivity, or
                        // it throws ClassCastException.
                        MessageListActivity.launchLegacy(holder.itemView.context as CACompatActivity, threadId, -1L, null, true, null, false, false, -1L, "")

                        val bundle = Bundle()
                        bundle.putInt("value", 1)
                        bundle.putString("title", richCard.title)
                        bundle.putString("url", richCard.footer)
                        bundle.putString("action", "number_to_message")
                        bundle.putString("type", richCard.richCardType)
                        mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                    }
                }

                // The answer was stored above before the poll is read back, so the uploaded file
                // includes this response.
                val file = PollView.constructFileName()
                val poll = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(richCardsActions.pollId)
                if (poll != null) {
                    poll.sort()
                    val answerfile = PollView.saveToLocalMemory(holder.itemView.context, poll, file)
                    try {
                        // If the file cannot be found, the response is still posted, just without
                        // json_file.
                        params.put("json_file", answerfile, ContentType.APPLICATION_JSON.toString())
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }

                    // Nothing is posted when no answers are stored for this poll.
                    postResponse(params, richCardsActions, holder)
                }
            }

            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED -> {
                answers = Answers()
                // A choice id of -1 marks a response with no chosen option; skipped and typed-in
                // answers both use it.
                answers.setChoice_id(-1L)
                answers.questionId = richCardsActions!!.questionId
                answers.answerOrder = richCardsActions.questionOrder
                answers.status = "skipped"
                PollsDBHelper.getInstance(holder.itemView.context).add(richCardsActions.pollId, answers)
                val file = PollView.constructFileName()
                val poll = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(richCardsActions.pollId)
                if (poll != null) {
                    poll.sort()
                    val answerfile = PollView.saveToLocalMemory(holder.itemView.context, poll, file)
                    try {
                        params.put("json_file", answerfile, ContentType.APPLICATION_JSON.toString())
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }

                    postResponse(params, richCardsActions, holder)
                }
            }
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.INPUT -> {
                answers = Answers()
                answers.setChoice_id(-1L)
                answers.questionId = richCardsActions!!.questionId
                answers.answerOrder = richCardsActions.questionOrder
                // No status is set, and nothing is stored or posted in this branch; the answers go
                // to takeCustomResponse.
                takeCustomResponse(params, richCardsActions, answers, holder)
            }

            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ACTION -> {
                // ACTION also accepts null actions: recording is skipped, but the referral share
                // below still runs.
                if (richCardsActions != null) {
                    answers = Answers()
                    answers.setChoice_id(richCardsActions.choiceId)
                    answers.questionId = richCardsActions.questionId
                    answers.answerOrder = richCardsActions.questionOrder
                    answers.status = "answered"
                    PollsDBHelper.getInstance(holder.itemView.context).add(richCardsActions.pollId, answers)
                    val file = PollView.constructFileName()
                    val poll = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(richCardsActions.pollId)
                    if (poll != null) {
                        poll.sort()
                        val answerfile = PollView.saveToLocalMemory(holder.itemView.context, poll, file)
                        try {
                            params.put("json_file", answerfile, ContentType.APPLICATION_JSON.toString())
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }

                        postResponse(params, richCardsActions, holder)
                    }
                }

                // Build a referral link and share the card through a new message
                val buo = BranchUniversalObject()
                        .setCanonicalIdentifier("com.zenrilor.messaging.Referrals")
                        .setTitle(holder.itemView.context.getString(R.string.referral))
                        .setContentDescription(holder.itemView.context.getString(R.string.referring_a_friend))

                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                        .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)

                var linkProperties: LinkProperties? = LinkProperties()

                // custom_random holds the current time in milliseconds, so each generated link
                // carries a different parameter set.
                linkProperties = linkProperties!!
                        .setChannel("mei_app")
                        .setFeature("referring")
                        .setCampaign("branch_refer_friend")
                        .setStage("new user")
                        .addControlParameter("play_store_url", holder.itemView.context.getString(R.string.play_base_url))
                        .addControlParameter("hash_user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
                        .addControlParameter("custom_random", Calendar.getInstance().timeInMillis.toString())
                // The callback opens the share screen whether or not link generation failed, and
                // both outcomes build the same message.
                buo.generateShortUrl(holder.itemView.context, linkProperties)
                { url, error ->
                    val i = Intent(holder.itemView.context, CreateMessageActivity::class.java)

                    if (error == null) {
                        Log.i("BRANCH SDK", "got my Branch link to share: $url")

                        var BRANCH_GOOGLE_URL = ""
                        if (!CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            BRANCH_GOOGLE_URL = holder.itemView.context.getString(R.string.play_base_url)
                        }

                        var message = ""

                        val title = richCard.title
                        // simpleText keeps only basic inline formatting tags and drops all other
                        // markup, so the SMS body carries no scripts or links from the card HTML.
                        val content = Jsoup.clean(richCard.content, Whitelist.simpleText())
                        val footer = richCard.footer
                        // Only these two exact query strings are removed; any other query string
                        // on the footer URL stays.
                        val footerUrlAction = richCard.footerUrlAction.replace("?utm_source=exampleapp&utm_medium=stream_news&utm_campaign=contact_info_at_app.example_to_keep_promoting", "")
                                .replace("?utm_source=site.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting", "")

                        // trimIndent strips the shared indentation, leaving title, content and
                        // footer separated by blank lines, with the footer URL directly under the
                        // footer.
                        message = """
                            $title
                            
                            $content
                            
                            $footer
                            $footerUrlAction
                            """.trimIndent()

                        i.putExtra("sms_body", message)
                        i.putExtra("is_shared", true)
                        // A conversationId of -1 means no conversation, and a recipient is
                        // prefilled only when the conversation is found.
                        if (conversationId != -1L) {
                            val conversation = DataSource.getConversation(holder.itemView.context, conversationId)
                            if (conversation != null) {
                                i.putExtra("sms_recipient", conversation.phoneNumbers)
                            }
                        }
                        // The reward is passed along with the share for the message screen to use.
                        i.putExtra("sharing_reward", richCard.sharingReward)

                        holder.itemView.context.startActivity(i)
                        // finish runs after startActivity so the new screen replaces this one
                        // instead of returning to it.
                        if (adapter.activity != null)
                            adapter.activity!!.finish()

                        if (adapter.activity != null)
                            // overridePendingTransition must follow startActivity and finish to
                            // apply the fade to that switch.
                            adapter.activity!!.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    } else {
                        var BRANCH_GOOGLE_URL = ""

                        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            val user_id = CAPreferences.getString(CAPreference.HASHED_USER_ID)
                            BRANCH_GOOGLE_URL = holder.itemView.context.getString(R.string.play_base_url) + "&referrer=" + user_id
                        } else {
                            BRANCH_GOOGLE_URL = holder.itemView.context.getString(R.string.play_base_url)
                        }

                        var message = ""

                        val title = richCard.title
                        val content = Jsoup.clean(richCard.content, Whitelist.simpleText())
                        val footer = richCard.footer
                        val footerUrlAction = richCard.footerUrlAction.replace("?utm_source=exampleapp&utm_medium=stream_news&utm_campaign=contact_info_at_app.example_to_keep_promoting", "")
                                .replace("?utm_source=site.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting", "")

                        message = """
                            $title
                            
                            $content
                            
                            $footer
                            $footerUrlAction
                            """.trimIndent()
                        i.putExtra("sms_body", message)
                        i.putExtra("is_shared", true)
                        if (conversationId != -1L) {
                            val conversation = DataSource.getConversation(holder.itemView.context, conversationId)
                            if (conversation != null) {
                                i.putExtra("sms_recipient", conversation.phoneNumbers)
                            }
                        }

                        i.putExtra("sharing_reward", richCard.sharingReward)

                        holder.itemView.context.startActivity(i)

                        if (adapter.activity != null)
                            adapter.activity!!.finish()

                        if (adapter.activity != null)
                            adapter.activity!!.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

                    }
                }

                // This "shared" event is logged on every ACTION response, even with null actions,
                // and does not wait for the link callback.
                val bundle = Bundle()
                bundle.putInt("value", 1)
                bundle.putString("title", richCard.title)
                bundle.putString("url", richCard.footer)
                bundle.putString("action", "shared")
                bundle.putString("reward", richCard.sharingReward.toString())
                bundle.putString("type", richCard.richCardType)
                mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
            }

            else -> {
            }
        }
    }

}
