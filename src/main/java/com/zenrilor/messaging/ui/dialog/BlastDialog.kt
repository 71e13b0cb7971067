/*
 * Shows a dialog where the user writes one message and sends it to every conversation linked to a
 * label. Tapping the positive button looks up the label's thread IDs and then starts a background
 * thread that queries the SMS/MMS conversations provider for those threads. For each thread, that
 * thread fills in the contact placeholder, picks plain or data delivery, adds an optional
 * signature and posts the send back to the main thread. newInstance must supply the label
 * arguments before onCreateDialog reads them, and the click listener captures both the label ID
 * and the edit box.
 */
package com.zenrilor.messaging.ui.dialog

import android.app.Dialog
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.net.Uri
import android.preference.PreferenceManager
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Transaction
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.ContactList
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.model.CUser
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.MAEmojiEditText
import com.zenrilor.messaging.utils.Console

class BlastDialog : CADialog() {
    /**
     * Label ID read from the arguments in onCreateDialog; the positive button's listener reads it
     * when clicked, not when the dialog is built.
     */
    private var mLabelId: Long = 0
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Both reads use !!, so a fragment created without newInstance's arguments throws here; a
        // null label is appended as the text "null" by Kotlin string concatenation.
        title = getString(R.string.blasting) + arguments!!.getString("label")
        mLabelId = arguments!!.getLong("labelId")
        val wrapper = LinearLayout(activity!!)
        wrapper.orientation = LinearLayout.VERTICAL
        val textView = CATextView(activity!!)
        textView.text = getString(R.string.message)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        wrapper.addView(textView)
        val editText = MAEmojiEditText(activity!!)
        editText.setText(getString(R.string.hey_contact_))
        editText.maxLines = 5
        wrapper.addView(editText)
        setPositiveButton(getString(R.string.blast_upper), object : View.OnClickListener {
            override fun onClick(v: View) {
                // The result is put inside the SQL IN clause below, so it is expected to be a
                // comma-separated ID list; a null or empty result means nothing is queried or
                // sent.
                val threads: String? = ContactsDatabase(mContext).getFilteredThreadList(arrayOf<Long>(mLabelId), -1)
                if (threads != null && threads.length > 0) {
                    // The provider query and the per-thread loop run on this worker thread; each
                    // send is posted back to the main looper.
                    Thread(object : Runnable {
                        override fun run() {
                            val text: String = editText.getText().toString()
                            // Rows give the thread ID at column 0 and the space-separated
                            // recipient IDs at column 1, which the loop reads by index.
                            val uri = "content://mms-sms/conversations?" + "simple=true"
                            val uriObj = Uri.parse(uri)
                            val cursor: Cursor? = mContext.getContentResolver().query(
                                    uriObj,
                                    arrayOf<String>("_id,recipient_ids"),
                                    "_id IN($threads)", null, null)
                            if (cursor != null) {
                                try {
                                    if (cursor!!.moveToFirst()) {
                                        do {
                                            var repText: String = text
                                            var isMMSGroup = false
                                            val contacts: ArrayList<Contact> = ContactList.getByIds(cursor!!.getString(1), true)
                                            val contactNames = cursor!!.getString(1)
                                            // A limit of 2 is enough to tell one recipient from
                                            // many: "12 34 56" splits into ["12", "34 56"], so the
                                            // placeholder becomes the _all string. A single ID
                                            // uses the contact branch, and any other case leaves
                                            // the text unchanged.
                                            val parts: Array<String> = Regex(" ").split(contactNames, 2).toTypedArray()
                                            if (parts.size > 1) {
                                                // The placeholder string is compiled as a regular
                                                // expression, so any regex metacharacters in that
                                                // resource act as pattern syntax.
                                                repText = text.replace(mContext.getString(R.string._contact).toRegex(), mContext.getString(R.string._all))
                                            } else if (contacts.size == 1) {
                                                if (contacts.get(0).existsInDatabase()) {
                                                    // Only the first word of the saved name is used, so
                                                    // "Ana Ruiz" fills the placeholder with "Ana"; a
                                                    // contact not in the database gets the _you string
                                                    // instead.
                                                    val names: Array<String> = Regex(" ").split(contacts.get(0).name, 0).toTypedArray()
                                                    repText = text!!.replace(mContext.getString(R.string._contact).toRegex(), names[0])
                                                } else {
                                                    repText = text!!.replace(mContext.getString(R.string._contact).toRegex(), mContext.getString(R.string._you))
                                                }
                                            }
                                            val threadId: Long = cursor!!.getLong(0)
                                            val convo: Conversation = Conversation.get(mContext, threadId, true)
                                            val mRecipientList: ContactList = convo.recipients
                                            val mRecipientNumbers: Array<String> = mRecipientList.getNumbers()
                                            // Separators are stripped in place, so "(555)
                                            // 123-4567" becomes "5551234567". The checks below and
                                            // the Message receive this same cleaned array.
                                            for (i in mRecipientNumbers.indices) {
                                                var number: String = mRecipientNumbers[i]
                                                number = PhoneNumberUtils.stripSeparators(number)
                                                mRecipientNumbers[i] = number
                                            }
                                            val areAllMeiUsers: Boolean = convo.areAllMeiUsers(mRecipientNumbers)
                                            val areAllHaveDMEnabled: Boolean = convo.allHaveDMEnabled(mRecipientNumbers)
                                            val activeUserInfo: CUser = ContactsDatabase(mContext).myActiveUserInfo
                                            var isData = false
                                            var allAreData = false
                                            // With more than one number and group messaging on,
                                            // the thread is sent as a plain group MMS unless every
                                            // recipient is a Mei user with DM enabled. For
                                            // example, three recipients where one lacks DM takes
                                            // this branch with type 0.
                                            if (mRecipientNumbers.size > 1 && CAPreferences.getBoolean(CAPreference.GROUP_MESSAGING) && !areAllMeiUsers
                                                    || mRecipientNumbers.size > 1 && CAPreferences.getBoolean(CAPreference.GROUP_MESSAGING) && !areAllHaveDMEnabled) {
                                                allAreData = false
                                                isData = false
                                                isMMSGroup = true
                                            } else if ((activeUserInfo.activeUser == 1) && CAPreferences.getBoolean(CAPreference.CRUSHH_DATA_MESSAGE_FEATURE) && areAllMeiUsers && areAllHaveDMEnabled) {
                                                // The group data type is chosen only for more than
                                                // one number with group data messaging enabled;
                                                // otherwise a data send uses the single type.
                                                allAreData = mRecipientNumbers.size > 1 && CAPreferences.getBoolean(CAPreference.GROUP_DATA_MESSAGING)
                                                isData = true
                                            }
                                            // trimIndent drops the raw string's first and last
                                            // blank lines and its indentation, so the text gains a
                                            // line break followed by the signature.
                                            if (!CAPreferences.getBoolean(CAPreference.DISABLE_BLAST_SIGNATURE)) {
                                                val via: String = mContext.getString(R.string.blasted_via_mei)
                                                // The signature resource is used as a format string,
                                                // with the app name filling its placeholder.
                                                val via_ = String.format(via, mContext.getString(R.string.app_name))
                                                repText += """
                                                    
                                                    $via_
                                                    """.trimIndent()
                                            }
                                            val message = com.klinker.android.send_message.Message(repText, mRecipientNumbers)
                                            // 0: plain SMS/MMS, 3: data message to a group, 2: data message
                                            if (!isData) {
                                                message.setType(0)
                                            } else {
                                                if (allAreData) {
                                                    message.setType(3)
                                                } else {
                                                    message.setType(2)
                                                }
                                            }
                                            // Read-only snapshot of this row's group flag for the
                                            // posted Runnable, since the flag itself is a var.
                                            val isMMSGroup_ = isMMSGroup
                                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                                override fun run() {
                                                    // The Transaction and its send settings are created
                                                    // on the main thread when the posted Runnable runs,
                                                    // not on the worker.
                                                    val transaction = Transaction(mContext, com.zenrilor.messaging.transaction.SmsHelper.getSendSettings(mContext))
                                                    if (message.toString() != "" || message.parts.size != 0) {
                                                        if (isMMSGroup_) {
                                                            // Only group MMS on versions before Lollipop checks
                                                            // the MMS preferences first; if they are missing,
                                                            // the thread is skipped and the setup string is
                                                            // shown through Console.t.
                                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                                                if (hasSetupMms()) {
                                                                    transaction.sendNewMessage(message, threadId, null, null)
                                                                } else {
                                                                    Console.t(mContext.getString(R.string.you_need_to_setup_mms_first))
                                                                }
                                                            } else {
                                                                transaction.sendNewMessage(message, threadId, null, null)
                                                            }
                                                        } else {
                                                            transaction.sendNewMessage(message, threadId, null, null)
                                                        }
                                                    }
                                                }
                                            })
                                            // This runs on the worker right after posting, so the
                                            // record can be inserted before the posted send has
                                            // executed.
                                            SmsMmsUtils.insertMessage(mContext, message, threadId)
                                        } while (cursor!!.moveToNext())
                                    }
                                } finally {
                                    // The finally block closes the cursor even if a row throws
                                    // partway through the loop.
                                    cursor!!.close()
                                }
                            }
                        }
                    }).start()
                }
            }
        })
        setNegativeButton(getString(R.string.cancel), object : View.OnClickListener {
            // The listener is empty, so the cancel button adds no action of its own.
            override fun onClick(v: View) {}
        })
        // The title, both buttons and this custom view are all set before delegating to
        // super.onCreateDialog, which returns the Dialog.
        customView = wrapper
        return super.onCreateDialog(savedInstanceState)
    }

    /**
     * Returns true when any one of the three MMS preferences is non-empty; for example, setting
     * only mms_port is enough.
     */
    fun hasSetupMms(): Boolean {
        val myPreference: android.content.SharedPreferences = PreferenceManager.getDefaultSharedPreferences(MessagingApp.getApplication())
        val hasMMSCKey = !TextUtils.isEmpty(myPreference.getString("mmsc_url", ""))
        val hasProxyKey = !TextUtils.isEmpty(myPreference.getString("mms_proxy", ""))
        val hasPortKey = !TextUtils.isEmpty(myPreference.getString("mms_port", ""))
        return hasMMSCKey || hasProxyKey || hasPortKey
    }

    /**
     * Only delegates to the base class; the dialog keeps no view references of its own to release.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(labelId: Long, label: String?): BlastDialog {
            val fragment = BlastDialog()
            val args = Bundle()
            args.putLong("labelId", labelId)
            args.putString("label", label)
            fragment.arguments = args
            return fragment
        }
    }
}
