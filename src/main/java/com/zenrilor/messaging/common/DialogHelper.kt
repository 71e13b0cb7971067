package com.zenrilor.messaging.common

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.provider.Telephony
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.handler.DeleteFailedHandler
import com.zenrilor.messaging.service.SyncContactsService
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import org.json.JSONArray
import org.json.JSONException
import java.lang.ref.WeakReference

/**
 * The confirmation and information dialogs shared by several screens: contact sync consent,
 * deleting conversations or their failed messages, and the release notes after an update. Each
 * may be called from any thread; the dialog is shown on the UI thread of the given activity.
 */
object DialogHelper {

    private const val TAG = "DialogHelper"

    /**
     * The consent dialog on screen, so a second request (the main screen asks on create and again
     * after each resume) does not stack another one.
     */
    private var contactSyncConsentDialog: WeakReference<CADialog>? = null

    /**
     * Asks for consent to sync the contacts with the server. Agreeing records it and starts a
     * full contact sync; declining records that the question is not to be asked again. The dialog
     * can only be closed through one of the two buttons.
     */
    @JvmStatic
    fun showContactSyncConsent(context: CACompatActivity) {
        context.runOnUiThread {
            if (context.isFinishing || context.isDestroyed) {
                return@runOnUiThread
            }
            if (contactSyncConsentDialog?.get()?.isAdded == true) {
                return@runOnUiThread
            }
            val dialog = CADialog()
            dialog.setContext(context)
            dialog.setTitle(R.string.contacts_sync_consent_title)
            dialog.setMessage(R.string.contacts_sync_consent_message)
            dialog.isCancelable = false
            dialog.setPositiveButton(R.string.agree) {
                CAPreferences.setBoolean(CAPreference.CONTACTS_SYNC_CONSENT_AGREED, true)
                CAPreferences.setBoolean(CAPreference.SHOW_CONTACTS_SYNC_CONSENT_MAIN, false)
                CAPreferences.setBoolean(CAPreference.SHOW_CONTACTS_SYNC_CONSENT, false)
                val intent = Intent(context, SyncContactsService::class.java)
                intent.putExtra("EXTRA_FULL_CONTACT_SYNC", true)
                SyncContactsService.enqueueWork(context, intent)
                dialog.dismiss()
            }
            dialog.setNegativeButton(R.string.no_thanks) {
                CAPreferences.setBoolean(CAPreference.CONTACTS_SYNC_CONSENT_AGREED, false)
                CAPreferences.setBoolean(CAPreference.DONT_SHOW_AGAIN_CONTACTS_SYNC_CONSENT, true)
            }
            contactSyncConsentDialog = WeakReference(dialog)
            dialog.show()
        }
    }

    /**
     * Confirms and deletes whole conversations from the system message store. The "delete locked
     * messages" box is offered only when one of the threads holds a locked message.
     */
    @JvmStatic
    fun showDeleteConversationsDialog(context: CACompatActivity, threadIds: Collection<Long>) {
        // Copied, because callers pass the selection and clear it right after this call.
        val ids = ArrayList(threadIds)
        if (ids.isEmpty()) {
            return
        }
        MessagingApp.getApplication().mExecutor.execute {
            val canLockedExist = hasLockedMessages(context, ids)
            context.runOnUiThread {
                if (context.isFinishing || context.isDestroyed) {
                    return@runOnUiThread
                }
                val handler = Conversation.ConversationQueryHandler(context.contentResolver)
                val listener = MainActivity.DeleteThreadListener(ids, handler, context)
                MainActivity.confirmDeleteThreadDialog(listener, ids, canLockedExist, context)
            }
        }
    }

    /**
     * Confirms and deletes the failed messages of the given conversations, off the main thread,
     * the same way the notification's delete action does.
     */
    @JvmStatic
    fun showDeleteFailedMessagesDialog(context: MainActivity, threadIds: Collection<Long>) {
        val ids = threadIds.toLongArray()
        if (ids.isEmpty()) {
            return
        }
        context.runOnUiThread {
            if (context.isFinishing || context.isDestroyed) {
                return@runOnUiThread
            }
            val dialog = CADialog()
            dialog.setContext(context)
            dialog.setTitle(R.string.confirm_dialog_title)
            dialog.setMessage(context.resources.getQuantityString(
                    R.plurals.confirm_delete_failed_messages, ids.size, ids.size))
            dialog.setPositiveButton(R.string.delete) {
                val appContext = context.applicationContext
                val intent = Intent().putExtra("threads_id", ids)
                Thread { DeleteFailedHandler(appContext).deleteFailed(intent) }.start()
            }
            dialog.setNegativeButton(R.string.cancel, null)
            dialog.show()
        }
    }

    /**
     * Shows release notes. changelog is a JSON array of releases, each with "changes" (an array of
     * lines), "changes_title", "release_date" and "version_name". The title is the first release's
     * changes_title, or its version when that is empty.
     */
    @JvmStatic
    fun showChangelog(context: CACompatActivity, changelog: String) {
        val releases: JSONArray
        try {
            releases = JSONArray(changelog)
        } catch (e: JSONException) {
            Log.e(TAG, "Unreadable release notes", e)
            return
        }
        if (releases.length() == 0) {
            return
        }
        val first = releases.optJSONObject(0) ?: return
        val title = first.optString("changes_title").ifEmpty { first.optString("version_name") }

        val notes = SpannableStringBuilder()
        for (i in 0 until releases.length()) {
            val release = releases.optJSONObject(i) ?: continue
            if (notes.isNotEmpty()) {
                notes.append("\n\n")
            }
            val header = listOf(release.optString("version_name"), release.optString("release_date"))
                    .filter { it.isNotEmpty() }
                    .joinToString(" · ")
            if (header.isNotEmpty()) {
                val start = notes.length
                notes.append(header)
                notes.setSpan(StyleSpan(Typeface.BOLD), start, notes.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            val changes = release.optJSONArray("changes") ?: continue
            for (j in 0 until changes.length()) {
                val change = changes.optString(j)
                if (change.isNotEmpty()) {
                    if (notes.isNotEmpty()) {
                        notes.append("\n")
                    }
                    notes.append("• ").append(change)
                }
            }
        }

        context.runOnUiThread {
            if (context.isFinishing || context.isDestroyed) {
                return@runOnUiThread
            }
            val dialog = CADialog()
            dialog.setContext(context)
            dialog.setTitle(title)
            dialog.setMessage(notes)
            dialog.setPositiveButton(R.string.ok, null)
            dialog.show()
        }
    }

    /**
     * Whether any SMS or MMS of the threads is locked. A store that cannot be read counts as none.
     */
    private fun hasLockedMessages(context: Context, threadIds: List<Long>): Boolean {
        val selection = "locked = 1 AND thread_id IN (" + threadIds.joinToString(",") + ")"
        for (uri in listOf(Telephony.Sms.CONTENT_URI, Telephony.Mms.CONTENT_URI)) {
            try {
                context.contentResolver.query(uri, arrayOf("_id"), selection, null, null)?.use { cursor ->
                    if (cursor.count > 0) {
                        return true
                    }
                }
            } catch (e: RuntimeException) {
                Log.w(TAG, "Locked messages not checked in $uri", e)
            }
        }
        return false
    }
}
