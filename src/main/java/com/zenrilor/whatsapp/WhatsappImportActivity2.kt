/*
 * Handles a shared chat export: it reads the first clip URI of the incoming intent, decides
 * whether the chat is from LINE or WhatsApp, and after a confirmation dialog starts
 * WhatsappService with the chat text, contact number, import type and nickname. Control between
 * steps passes through the shared EventBus: a LINE share posts a sticky StartLINEImportEvent,
 * which leads to an async database lookup of the URI and then either the importer or a contact
 * picker. The picker result returns through onActivityResult and a nickname dialog. Steps share
 * the static progressDialog, MyViewModel's detectedParticipants and tmpUri, and the DataHolder
 * singleton, and bus handlers only run between onStart and onStop.
 */
package com.zenrilor.whatsapp

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.room.Room
import com.devs.vectorchildfinder.VectorChildFinder
import com.devs.vectorchildfinder.VectorDrawableCompat
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.crushh.events.WhatsAppImportEvent
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.utils.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WhatsappImportActivity2 : CACompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = ViewModelProviders.of(this).get(MyViewModel::class.java)
        setContentView(R.layout.activity_whatsapp_import2)

        findViewById<ConstraintLayout>(com.zenrilor.R.id.root).setBackgroundColor(ThemeManager.getBackgroundColor())
        findViewById<AppCompatImageView>(com.zenrilor.R.id.arrow).setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
        findViewById<AppCompatImageView>(com.zenrilor.R.id.whatsapp_logo_header).setColorFilter(ThemeManager.getTextOnBackgroundPrimary())

        // Recolors individual named paths of the vector logo so it follows the current theme; the
        // path names are looked up from string resources.
        val v = VectorChildFinder(
            this,
            R.drawable.ic_mei_logo_plain,
            findViewById<AppCompatImageView>(com.zenrilor.R.id.mei_logo_header)
        )
        val path2: VectorDrawableCompat.VFullPath = v.findPathByName(getString(R.string.envelope))
        path2.fillColor = ThemeManager.getTextOnColorPrimary()
        val ball: VectorDrawableCompat.VFullPath =
            v.findPathByName((getString(R.string.envelope_ball)))
        ball.fillColor = ThemeManager.getTextOnColorPrimary()
        val background: VectorDrawableCompat.VFullPath =
            v.findPathByName((getString(R.string.envelope_background)))
        background.fillColor = ThemeManager.getColor()
        // The image view is invalidated so the paths recolored above are drawn with their new fill
        // colors.
        findViewById<AppCompatImageView>(com.zenrilor.R.id.mei_logo_header).invalidate()

        showBackButton(false)
        showTokenBalance(false, false)
        title = getString(R.string.chat_import_title)
        setTitleCentered()
        // Replaces the shared static dialog on every onCreate, so ProgressDialogToggle events act
        // on the dialog of the most recently created instance.
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(getString(R.string.wait_local_db))
        progressDialog?.setCancelable(false)
        progressDialog?.setIndeterminate(true)

        // Without READ_SMS only an informational dialog is shown and the shared intent is not
        // processed at all.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            showReadSMSPermissionNotGrantedDialog(this)
        } else {
            detectImportType(this, intent)
        }
    }

    /**
     * Request code 1 is the contact picker started by startContactActivityForSelection; any other
     * code, or a result other than RESULT_OK, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {
                    val contactData = data!!.data
                    var phoneNumber: String? = null
                    var displayName: String? = null
                    if (contactData != null) {
                        val c = contentResolver.query(contactData, null, null, null, null)
                        // Only the first row of the picked phone entry is read, taking its NUMBER
                        // and DISPLAY_NAME columns.
                        if (c != null && c.moveToFirst()) {
                            val phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                            val nameIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                            phoneNumber = c.getString(phoneIndex)
                            displayName = c.getString(nameIndex)
                        }
                        c?.close()
                    }
                    if (phoneNumber != null) {
                        // Separators are stripped before formatting, e.g. "+1 555-0100" becomes
                        // "+15550100" and then goes through Utils.getExactFormattedPhoneNumber.
                        phoneNumber = Utils.getExactFormattedPhoneNumber(
                            PhoneNumberUtils.stripSeparators(
                                phoneNumber
                            ), this
                        )

                        val model = ViewModelProviders.of(this).get(MyViewModel::class.java)
                            // The two participants parsed from the LINE chat in detectImportType
                            // become the two nickname choices offered for the picked contact.
                            val detectedParticipants = model.detectedParticipants.value
                            if (detectedParticipants != null) {
                                showPickLINENicknameForContactDialog(
                                    this, intent, displayName!!, phoneNumber!!,
                                    arrayOf(
                                        detectedParticipants.first,
                                        detectedParticipants.second
                                    )
                                )
                            } else {
                                model.detectedParticipants.value = null
                            }
                    }
                }
            }
        }
    }

    /**
     * Replaces the activity's intent so later reads of intent see the new share; detection reruns
     * only when the new intent carries clipData, and the READ_SMS check from onCreate is not
     * repeated here.
     */
    override fun onNewIntent(pIntent: Intent?) {
        super.onNewIntent(pIntent)
        pIntent?.let {
            intent = it
            intent.clipData?.let {
                detectImportType(this, intent)
            }
        }
    }

    /**
     * Delivered on the main thread, so posters on any thread can show or hide the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onprogressDialogToggle(anEvent: ProgressDialogToggle) {
        Log.i(TAG, "onprogressDialogToggle")
        when (anEvent.toggleType) {
            ToggleType.ON -> progressDialog?.show()
            ToggleType.OFF -> progressDialog?.dismiss()
            else -> {
            }
        }
    }

    /**
     * ASYNC delivery keeps the Room queries off the main thread. The chat URI is the key, so a
     * chat imported before reuses its stored number and nickname instead of asking for a contact
     * again.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC, sticky = true)
    fun onDBGetPhoneNumberEvent(anEvent: DBGetPhoneNumberEvent) {
        Log.i(TAG, "onDBGetPhoneNumberEvent")
        var lineDB = LineContactMatchDatabase.getDatabase(anEvent.anActivity)
        val contactNumberLINE = lineDB?.lineContactMatchDao()?.getPhoneNumber(anEvent.uriString)
        val lineContactNickname =
            lineDB?.lineContactMatchDao()?.getLineNickname(anEvent.uriString)
        // Closing here is why saveLINEContactData checks isOpen and rebuilds the database when
        // needed.
        lineDB?.close()
        if (contactNumberLINE != null) {
            val contactNumberLINEFormatted = Utils.getExactFormattedPhoneNumber(
                PhoneNumberUtils.stripSeparators(contactNumberLINE),
                anEvent.anActivity
            )
            Log.i(TAG, "contactNumberLINE: ${contactNumberLINEFormatted}")
            evBus.post(ProgressDialogToggle(ToggleType.OFF))
            // startImporterService shows dialogs, so it is switched back to the UI thread from
            // this background handler.
            anEvent.anActivity.runOnUiThread {
                startImporterService(
                    anEvent.anActivity,
                    contactNumberLINEFormatted!!,
                    ImportType.LINE,
                    anEvent.fileAsString,
                    anEvent.uriString,
                    lineContactNickname
                )
            }
            // Clearing the sticky copy stops the event from being redelivered the next time
            // onStart registers the activity.
            evBus.removeStickyEvent(anEvent.javaClass)
        } else {
            // No stored match for this URI, so the user is asked to pick a contact; the event is
            // sticky so it still arrives if the activity is not registered yet.
            evBus.postSticky(PickLINEContactEvent(anEvent.anActivity, anEvent.uriString))
            evBus.removeStickyEvent(anEvent.javaClass)
        }
    }

    /**
     * Hides the progress dialog, then opens the explanation dialog that leads to the contact
     * picker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onPickLINEContact(anEvent: PickLINEContactEvent) {
        Log.i(TAG, "onPickLINEContactEvent")
        evBus.post(ProgressDialogToggle(ToggleType.OFF))
        startContactActivityForSelection(anEvent.anActivity, anEvent.uriString)
        evBus.removeStickyEvent(anEvent.javaClass)
    }

    /**
     * Only logs and clears the sticky event; nothing else is done with it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onVerifyLINEContactEvent(anEvent: VerifyLINEContactEvent) {
        Log.i(TAG, "onVerifyLINEContactEvent")
        evBus.removeStickyEvent(anEvent.javaClass)
    }

    /**
     * detectImportType runs from onCreate, before onStart registers this subscriber, so the event
     * is posted sticky and delivered on registration. Removing it afterwards prevents a second run
     * when the activity restarts, for example after returning from the contact picker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onStartLINEImportEvent(anEvent: StartLINEImportEvent) {
        Log.i(TAG, "onStartLINEImportEvent")
        evBus.post(ProgressDialogToggle(ToggleType.ON))
        // The first clip item's URI string is the lookup key that saveLINEContactData later stores
        // under.
        evBus.post(
            DBGetPhoneNumberEvent(
                anEvent.anActivity, anEvent.anIntent.clipData!!.getItemAt(
                    0
                ).uri.toString(), anEvent.fileAsString
            )
        )
        evBus.removeStickyEvent(anEvent.javaClass)
    }

    /**
     * Sticky so an import result is still shown if it arrives while the activity is stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onWhatsAppEvent(anEvent: WhatsAppImportEvent) {
        Log.d(TAG, "pollReceivedEvent")
        if (anEvent.isError) {
            this.fSnackI(String.format(
                    getString(R.string.we_have_detected_a_non_supported_region)
                )
            )
            // Resets the service's region error flag once the error has been shown.
            WhatsappService.setNonSupportedRegionError(false)
        } else when (anEvent.eventImportType) {
            ImportType.WhatsApp -> {
                this.fSnackI(String.format(
                        getString(R.string.imported_whatsapp_messages_from_contactname),
                        anEvent.numberOfMessages, anEvent.contactName
                    )
                )
            }
            else -> {
                this.fSnackI(String.format(
                        getString(R.string.imported_line_messages_from_contactname),
                        anEvent.numberOfMessages, anEvent.contactName
                    )
                )
            }
        }
        evBus.removeStickyEvent(anEvent.javaClass)
    }

    override fun onPause() {
        super.onPause()
        // Dismissed when the activity leaves the foreground so it is not left showing.
        progressDialog?.dismiss()
    }

    override fun onStop() {
        Log.d(TAG, "onStopped")
        evBus.unregister(this)
        Log.d(TAG, "Event Bus Unregistered")
        super.onStop()
    }

    /**
     * Registering also delivers any sticky events posted while the activity was stopped or not yet
     * started.
     */
    override fun onStart() {
        Log.d(TAG, "onStarted")
        evBus.register(this)
        Log.d(TAG, "Event Bus Registered")
        super.onStart()
    }

    /**
     * Enum singleton holding one string. getData is read-once: it returns the value and clears it,
     * so a second call returns null, and setData overwrites any value not yet read.
     */
    enum class DataHolder {
        INSTANCE;

        private var mObjectString: String? = null

        companion object {
            fun hasData() = INSTANCE.mObjectString != null
            fun getData(): String? {
                val data = INSTANCE.mObjectString
                INSTANCE.mObjectString = null
                return data
            }

            fun setData(pData: String?) {
                INSTANCE.mObjectString = pData
            }
        }
    }

    companion object {
        private val TAG = WhatsappImportActivity2::class.java.simpleName
        private var progressDialog: ProgressDialog? = null
        /**
         * The default EventBus instance, shared by every poster and subscriber.
         */
        val evBus = EventBus.getDefault()

        /**
         * Stores a chat URI to phone number and nickname mapping, which onDBGetPhoneNumberEvent
         * later reads to skip the contact picker. Null or empty URIs are ignored, and a null
         * number or nickname throws inside the async block.
         */
        internal fun saveLINEContactData(
            activity: CACompatActivity,
            uriString: String?,
            contactNumber: String?,
            nickname: String?
        ) {
            doAsync {
                if (uriString.isNullOrEmpty()) {
                    return@doAsync
                }
                var db = LineContactMatchDatabase.getDatabase(activity)!!
                // getDatabase can return an instance that an earlier caller has already closed, so
                // a fresh one is built on the same file.
                if (!db.isOpen) {
                    db = Room.databaseBuilder(
                        activity,
                        LineContactMatchDatabase::class.java, "LineContactMatch.db"
                    )
                        .build()
                }
                val contactMatch =
                    LineContactMatch(uriString, contactNumber!!, nickname!!)
                db.lineContactMatchDao().insert(contactMatch)
                db.close()
            }.execute()
        }

        /**
         * Lists nickNames as choices; nickNames must have at least two entries because exactly two
         * items are copied. Choosing one saves the mapping and starts the importer with that
         * nickname and the chat text read from the intent.
         */
        fun showPickLINENicknameForContactDialog(
            pContext: CACompatActivity,
            intent: Intent?,
            contactName: String,
            contactNumber: String,
            nickNames: Array<CharSequence>
        ) {
            val dialog = CADialog()
            val messageString = getTextFromWhatsappChatFile(intent, pContext)
            val items = arrayOfNulls<String>(2)
            // Initialize the array with values
            for (i in items.indices) {
                items[i] = nickNames[i].toString()
            }
            dialog.setContext(pContext)
            dialog.setTitle(String.format(pContext.getString(R.string.line_nickname_title), contactName))
            dialog.setItems(items, AdapterView.OnItemClickListener { _, _, i, _ ->
                val uriString =
                    intent!!.clipData!!.getItemAt(
                        0
                    ).uri.toString()
                saveLINEContactData(pContext, uriString, contactNumber, nickNames[i].toString())
                startImporterService(pContext, contactNumber, ImportType.LINE, messageString, uriString, nickNames[i].toString())
            })
            dialog.show()

        }

        /**
         * Shows an informational dialog; its OK listener does nothing by itself.
         */
        private fun showReadSMSPermissionNotGrantedDialog(activity: CACompatActivity) {
            val dialog = CADialog()
            dialog.setContext(activity)
            dialog.setTitle(R.string.default_info)
            dialog.setPositiveButton(R.string.ok, View.OnClickListener {
            })
            dialog.show()
        }

        private fun showConfirmDialogLINE(
            activity: CACompatActivity,
            contactName: String,
            contactNumber: String,
            nickname: String,
            positiveAction: () -> Unit,
            negativeAction: () -> Unit
        ) {
            // The message is the contact name and number joined by two spaces; the confirm button
            // runs positiveAction, and the other button runs negativeAction, which reopens contact
            // selection.
            val message = "$contactName  $contactNumber"
            val title =
                String.format(
                    activity.getString(
                        R.string.confirm_contact_dialog_title
                    ), nickname
                )
            val dialog = CADialog()
            dialog.setContext(activity)
            dialog.setTitle(title)
            dialog.setMessage(message)
            dialog.setPositiveButton(
                R.string.confirm,
                View.OnClickListener { positiveAction() })
            dialog.setNegativeButton(
                R.string.select_contacts,
                View.OnClickListener { negativeAction() })
            dialog.show()
        }

        private fun showConfirmDialogWhatsapp(
            activity: CACompatActivity,
            contactName: String,
            importType: ImportType,
            positiveAction: () -> Unit,
            negativeAction: () -> Unit
        ) {
            // The title depends on the import type; the WhatsApp caller passes an empty
            // negativeAction, so cancelling does nothing further.
            var title = when (importType) {
                ImportType.WhatsApp -> activity.getString(R.string.import_whatsapp_conversation_title)
                ImportType.LINE -> activity.getString(R.string.import_line_conversation_title)
            }

            val dialog = CADialog()
            dialog.setContext(activity)
            dialog.setTitle(title)
            dialog.setMessage(
                String.format(
                    activity.getString(
                        R.string.want_import_messages_from_chat_with_name
                    ), contactName
                )
            )
            dialog.setPositiveButton(
                R.string.yes,
                View.OnClickListener { positiveAction() })
            dialog.setNegativeButton(
                R.string.cancel,
                View.OnClickListener { negativeAction() })
            dialog.show()
        }

        fun startContactActivityForSelection(anActivity: CACompatActivity, uriString: String) {
            // postValue stores the URI asynchronously, so this can be called from any thread.
            ViewModelProviders.of(anActivity).get(MyViewModel::class.java).let {
                it.tmpUri.postValue(uriString)
            }
            // The picker is limited to phone rows, so the returned URI has the NUMBER column that
            // onActivityResult reads.
            val intent =
                Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            val dialog = CADialog()
            dialog.setContext(anActivity)
            dialog.setTitle(R.string.select_contacts)
            dialog.setMessage(R.string.select_a_contact_for_line)
            dialog.setPositiveButton(R.string.ok, View.OnClickListener {
                ActivityCompat.startActivityForResult(anActivity, intent, 1, null)
            })
            // Touching outside does not cancel the dialog, so the picker starts only through OK.
            dialog.setCancelOnTouchOutside(false)
            dialog.show()

        }

        fun detectImportType(anActivity: CACompatActivity, intent: Intent?) {
            // A missing intent, clipData or first item raises NullPointerException, which is
            // turned into "" and then rejected as not a valid import.
            var uriStr: String = try {
                intent!!.clipData?.getItemAt(
                    0
                )!!.uri.toString()
            } catch (ne: NullPointerException) {
                ""
            }
            if (uriStr == "") {
                anActivity.fSnackI(anActivity.getString(R.string.not_a_valid_import))
                return
            }
            // The source is decided only by whether the URI contains the LINE package name;
            // anything else follows the WhatsApp path.
            var isLINEChat = uriStr.contains("jp.naver.line.android")
            var messageString = getTextFromWhatsappChatFile(intent, anActivity)
            if (isLINEChat) {
                try {
                    anActivity.findViewById<AppCompatImageView>(com.zenrilor.R.id.whatsapp_logo_header).setImageResource(
                        R.drawable.ic_line_logo_4
                    )
                    evBus.post(ProgressDialogToggle(ToggleType.ON))
                    // A null result means there are too few participants; a GroupChatException
                    // means a group chat, and both end with a snackbar instead of an import.
                    var participants = getParticapantsFromLINEChat(messageString)
                    evBus.post(ProgressDialogToggle(ToggleType.OFF))

                    if (participants == null) {
                        anActivity.fSnackI(anActivity.getString(R.string.line_not_enough_participant))
                    } else {
                        ViewModelProviders.of(anActivity).get(MyViewModel::class.java).let {
                            it.detectedParticipants.postValue(participants)
                        }
                        evBus.postSticky(StartLINEImportEvent(anActivity, intent!!, messageString))
                    }
                } catch (e: GroupChatException) {
                    evBus.post(ProgressDialogToggle(ToggleType.OFF))
                    anActivity.fSnackI(anActivity.getString(R.string.whatsapp_error_groups))
                }
                return
            } else {
                anActivity.findViewById<AppCompatImageView>(com.zenrilor.R.id.whatsapp_logo_header).setImageResource(
                    R.drawable.ic_whatsapp_logo_4
                )
                // The number from getContactNumber is prefixed with "+", stripped of separators
                // and then formatted, so "1 555-0100" becomes "+15550100" before formatting.
                val contactNumber = "+${getContactNumber(intent)}"
                logger?.info("contactNumber: $contactNumber")
                var contactNumberWhatsapp = PhoneNumberUtils.stripSeparators(contactNumber)
                contactNumberWhatsapp = Utils.getExactFormattedPhoneNumber(
                    contactNumberWhatsapp,
                    anActivity
                )
                startImporterService(
                    anActivity,
                    contactNumberWhatsapp.toString(),
                    ImportType.WhatsApp,
                    messageString,
                    uriStr,
                    null
                )
                return
            }
        }

        fun startImporterService(
            anActivity: CACompatActivity,
            contactNumber: String,
            importType: ImportType,
            fileasString: String,
            uriString: String,
            lineNickname: String?
        ) {
            // tmpFunc runs only when the user confirms a dialog. The chat's byte length is doubled
            // and compared with 1,000,000: 400,000 bytes gives 800,000 and travels as an extra,
            // while 600,000 gives 1,200,000 and goes through DataHolder.
            try {
                // Large chats are handed over through DataHolder instead of the intent extras
                val tmpFunc: () -> Unit = {
                    val newIntent = Intent(anActivity, WhatsappService::class.java)
                    val fileAsBytes = fileasString.toByteArray()
                    if (fileAsBytes.size * 2 < 1000000) {
                        newIntent.putExtra("messageTxt", fileasString)
                    } else {
                        DataHolder.setData(fileasString)
                    }
                    newIntent.putExtra("contactNumber", contactNumber)
                    newIntent.putExtra("importType", importType.str)
                    newIntent.putExtra("nickName", lineNickname ?: "")
                    anActivity.startService(newIntent)
                }
                when (importType) {
                    ImportType.LINE -> {
                        // If getContactNameWhatsapp returns null, no dialog is shown and the
                        // import silently stops.
                        getContactNameWhatsapp(anActivity, contactNumber)?.let {
                            showConfirmDialogLINE(anActivity, it, contactNumber, lineNickname ?: "", tmpFunc, {
                                startContactActivityForSelection(anActivity, uriString)
                            })
                        }
                    }
                    ImportType.WhatsApp -> {
                        // An empty number is treated as a group chat and rejected.
                        if (contactNumber.length > 0) {
                            getContactNameWhatsapp(anActivity, contactNumber)?.let {
                                showConfirmDialogWhatsapp(anActivity, it, ImportType.WhatsApp, tmpFunc, {
                                })
                            }
                        } else { // group chat
                            anActivity.fSnackI(anActivity.getString(R.string.whatsapp_error_groups)
                            )
                        }
                    }
                }
            } catch (ne: NotLoginException) {
                // NotLoginException is reported to the user through its message, which must be
                // non-null.
                anActivity.fSnackI(ne.message!!
                )
            }
        }

        /**
         * Returns true only when the first clip URI contains the LINE package name or the WhatsApp
         * media provider name; a missing URI returns false.
         */
        @JvmStatic
        fun isWhatsAppOrLineType(mContext: CACompatActivity, intent: Intent): Boolean {
            try {
                intent.clipData?.getItemAt(0)!!.uri.toString()
            } catch (ne: NullPointerException) {
                ""
            }.let {
                if (it.equals("")) {
                    return false
                }
                return it.contains("jp.naver.line.android") ||
                        it.contains("com.whatsapp.provider.media")
            }
        }
    }
}
