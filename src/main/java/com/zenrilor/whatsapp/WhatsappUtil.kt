/*
 * Reads an exported chat file shared through an Intent, parses its lines into WhatsappMessage
 * objects, and writes them into the SMS content provider. Each stored body gets a " [type Import]"
 * suffix. The usual path is getTextFromWhatsappChatFile for the raw text, then
 * parseWhatsappChatFile, which matches each line against CHAT_LINE_REGEX, rewrites locale meridiem
 * words and gets epochs from datetimeToTimestamp using the device's own date/time pattern.
 * checkForDuplicity and checkForDuplicityLINE find the newest suffixed message already in a
 * thread. LINE chats have parallel helpers for participants, date lines and bulk insertion.
 */
package com.zenrilor.whatsapp

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.DatabaseUtils
import android.net.Uri
import android.provider.Telephony
import android.text.format.DateFormat
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.klinker.android.send_message.Utils
import com.zenrilor.MessagingApp
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.constants.Constants
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.utils.Console
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.logging.Logger

/**
 * An optional bracket, then a date of three one- or two-digit parts joined by '.', '/' or '-', an
 * optional comma and a space. Next comes a time of hours and two-digit minutes, with a meridiem
 * that starts with A or P and ends with M. For example, "[1/5/21, 9:05 PM]" matches.
 */
private val DATETIME_RE = "\\[?" +
        "(([\\d]{2}|[\\d])[\\./-]([\\d]{2}|[\\d])([\\./-][\\d]|[\\./-][\\d]{2}))" + ",? " +
        "(([\\d]|[\\d:]{2})[:\\.]([\\d]{2}) (([AP]\\.|[AP]).*(M\\.|M)))" + "\\]?"

/**
 * Allowed text between the timestamp and the sender name: " - ", ": " or a single space.
 */
private val SEPARATOR_RE = "( - |: | )"
/**
 * The sender name is everything up to the next colon, so a name that contains ':' is split there.
 */
private val NAME_RE = "([^:]+)"
/**
 * A full header line with groups in this order: timestamp, separator, sender, then the text after
 * ": " to the end of the line.
 */
private val SENDER_LINE_RE = DATETIME_RE + SEPARATOR_RE + NAME_RE + ": (.*$)"

//Matches a chat line: date, time with optional meridiem, separator, sender name and text
private val CHAT_LINE_REGEX =
    "\\[?(([\\d]{4}|[\\d]{2}|[\\d])[\\./-]([\\d]{2}|[\\d])[\\./-]([\\d]{4}|[\\d]{2}))(, | .. | . |.|,.*|...)(([\\d]{2}|[\\d])[:\\.]([\\d]{2}|[\\d])([:\\.][\\d]{2}|)(\\s(([AP]\\.|[AP]).*(M\\.|M))|((\\s*(\\w+)(\\.|)){1,2})|))( - |: | |] )([^:]+): (.*$)"

/**
 * The tag comes from WhatsappService, so this file logs under that class's name.
 */
private val TAG = WhatsappService::class.java.simpleName
/**
 * Every logging call in this file uses ?., so a null logger only silences messages.
 */
val logger: Logger? = Logger.getLogger(TAG)


/**
 * Returns epoch milliseconds truncated to whole seconds, or 0L when parsing fails. Callers treat 0
 * as an unsupported date format.
 */
fun datetimeToTimestamp(dateTimeString: String, datePatternasString: String): Long {
    // The parse locale comes from the system configuration rather than from Locale.getDefault(),
    // so month and meridiem words follow the device settings.
    var systemLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
    // For es_MX in 12-hour mode, a new Locale is built from the single string "es_MX" and replaces
    // the system one.
    if (systemLocale.toString() == "es_MX" && !DateFormat.is24HourFormat(MessagingApp.getApplication().applicationContext)) {
        systemLocale = Locale("es_MX")
    }

    val guessDateFormat = SimpleDateFormat(datePatternasString, systemLocale)
    val errorMessage = "Date time parse exception. " + "dateTimeString: " + dateTimeString + " datePatternasString: " + datePatternasString + " locale: " + systemLocale.toString()
    try {
        // Dividing by 1000 and multiplying back drops the milliseconds: 1609459505123 becomes
        // 1609459505000.
        return ((guessDateFormat.parse(dateTimeString) as Date).time / 1000 * 1000).toString().toLong()
    } catch (e: ParseException) {
        // The failure is recorded and logged but not rethrown, so the 0L below is the only failure
        // signal.
        FirebaseCrashlytics.getInstance().recordException(e)
        logger?.warning(errorMessage)
    }
    return 0L
}

/**
 * Takes the first ClipData item's URI and returns the word characters between "export_chat/" and
 * '@'. For example, ".../export_chat/123@x/..." gives "123". It returns "" when the URI has no
 * such part and throws if the intent or its clipData is null.
 */
fun getContactNumber(p_intent: Intent?): String {
    val clipData = p_intent!!.clipData!!
    val uri = clipData.getItemAt(0).uri
    val match = Regex(".*export_chat/([\\w]+)@.*").matchEntire(uri.toString())
    return if (match != null) match.groups[1]!!.value else ""
}

/**
 * Builds one parse pattern from the user's date and time formats joined by a space, such as
 * "M/d/yy" plus "h:mm a". The casts throw if either format is not a SimpleDateFormat.
 */
fun getDateTimeFormatasString(p_context: Context): String {
    val dateTimeFormat = getDateTimeFormat(p_context)
    val dateFormatasString = (dateTimeFormat.first as SimpleDateFormat).toPattern()
    val timeFormatasString = (dateTimeFormat.second as SimpleDateFormat).toPattern()
    return dateFormatasString + " " + timeFormatasString
}

/**
 * Opens the first shared item's URI through the ContentResolver and reads the whole stream as
 * text. use() closes the reader even when reading throws, and a null stream fails at the !!.
 */
fun getTextFromWhatsappChatFile(p_intent: Intent?, p_context: Context): String {
    val clipData = p_intent!!.clipData!!
    val fileUri = clipData.getItemAt(0).uri
    var iStream: InputStream?
    iStream = p_context.contentResolver.openInputStream(fileUri)
    return iStream!!.bufferedReader().use { it.readText() }

}
/**
 * Thin wrapper that lets chat-import code resolve a name for a number through the shared Constants
 * lookup.
 */
fun getContactNameWhatsapp(p_context: Context, contactNumber: String?): String {
    return Constants.getContactName(p_context, contactNumber)
}
/**
 * Lines that match CHAT_LINE_REGEX start a new message, and any other line is appended to the
 * previous message's body. Lines before the first header are dropped. If any header's timestamp
 * fails to parse, the region error flag is set and an empty list is returned, discarding messages
 * already collected.
 */
fun parseWhatsappChatFile(p_context: Context, whatsappChatFileText: String, importFlag: Int, threadId: Long, nickName: String?): List<WhatsappMessage> {
    // Group numbers used below: 1 is the date, 5 is the text between date and time, 6 is the time
    // with any suffix, 10 is the whole suffix, 14 is one or two trailing words, 19 is the sender
    // and 20 is the text. MULTILINE lets $ match at a line end, and IGNORE_CASE accepts lowercase
    // meridiems.
    val senderPattern = Regex(CHAT_LINE_REGEX, setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
    val systemLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
    val allMessages = arrayListOf<WhatsappMessage>()
    var sameEpochOffset = 0
    whatsappChatFileText.lines().forEach {
        // matchEntire requires the pattern to cover the whole line, so a partial header counts as
        // body text.
        val match = senderPattern.matchEntire(it)
        // Stays null for a line that is not a header, which is how the continuation branch below
        // recognises a body line.
        var lastSenderLine: Boolean? = null
        //If we have a sender pattern
        if (match != null) {
            val text = match.groupValues[20]     //text
            val sender = match.groupValues[19]    //sender name

            // Removes non-breaking spaces and every dot, so "9:05 p.m." becomes "9:05 pm". The
            // locale branches below work on this stripped form.
            val time = match.groupValues[6].replace("\u00A0", "").replace(".", "")

            val localeString = Locale.getDefault().toString()
            var hrsTime: String
            when {
                // In Hindi 12-hour mode the meridiem word sits before the time, in group 5. The
                // first listed word gives AM and the second PM. The third gives AM only at hour
                // 11, and the fourth gives PM only for hours 20 to 23. Anything else gives PM.
                localeString == "hi_IN" && !DateFormat.is24HourFormat(p_context) -> {
                    val hindiMeridiem = match.groupValues[5]
                    hrsTime = time.split(":")[0]

                    hrsTime = if (hindiMeridiem.contains("सुबह")) {
                        "$time AM"
                    } else if (hindiMeridiem.contains("शाम")) {
                        "$time PM"
                    } else {
                        if (hindiMeridiem.contains("दोपहर")) {
                            if (hrsTime == "11")
                                "$time AM"
                            else
                                "$time PM"
                        } else {
                            if (hindiMeridiem.contains("रात") and (hrsTime != "20" && hrsTime != "21" && hrsTime != "22" && hrsTime != "23")) {
                                "$time AM"
                            } else {
                                "$time PM"
                            }
                        }
                    }
                }
                // Malay 12-hour mode. ms_SG swaps two abbreviations for PM or AM, and other ms
                // locales map words from group 14 the same way as the Hindi branch, matching on
                // the raw hour text before the colon.
                localeString.startsWith("ms") && !DateFormat.is24HourFormat(p_context) -> {
                    if (Locale.getDefault().toString() == "ms_SG") {
                        hrsTime = if (match.groupValues[14].contains("PTG")) {
                            time.replace("PTG", "PM")
                        } else {
                            time.replace("PG", "AM")
                        }
                    } else {
                        val malayMeridiem = match.groupValues[14]
                        hrsTime = time.split(":")[0]

                        hrsTime = if (malayMeridiem.contains("pagi")) {
                            time.replace("pagi", "AM")
                        } else if (malayMeridiem.contains("petang")) {
                            time.replace("petang", "PM")
                        } else {
                            if (malayMeridiem.contains("tengah hari")) {
                                if (hrsTime == "11")
                                    time.replace("tengah hari", "AM")
                                else
                                    time.replace("tengah hari", "PM")
                            } else {
                                if (malayMeridiem.contains("malam")) {
                                    if ((hrsTime == "20" || hrsTime == "21" || hrsTime == "22" || hrsTime == "23")) {
                                        time.replace("malam", "PM")
                                    } else {
                                        time.replace("malam", "AM")
                                    }
                                } else {
                                    // An unknown Malay word is replaced by " PM", so "9:05 xyz"
                                    // becomes "9:05  PM".
                                    time.replace(malayMeridiem, " PM")
                                }
                            }
                        }
                    }
                }
                // French 12-hour mode reads the word from group 14, or from group 10 when 14 is
                // empty. The dotted forms are checked on the raw group, but the replacements act
                // on the dot-stripped time. For example, "mat." matches, and "9:05 mat" becomes
                // "9:05 AM".
                localeString == "fr_FR" && !DateFormat.is24HourFormat(p_context) -> {
                    var frenchMeridiem = match.groupValues[14]
                    if(frenchMeridiem.isEmpty()){
                        frenchMeridiem = match.groupValues[10]
                    }
                    hrsTime = time.split(":")[0]
                    hrsTime = if (frenchMeridiem.contains("mat.")) {
                        time.replace("mat", "AM")
                    } else if (frenchMeridiem.contains("soir")) {
                        time.replace("soir", "PM")
                    } else {
                        if (frenchMeridiem.contains("ap.m.")) {
                            if (hrsTime == "11")
                                time.replace("apm", "AM")
                            else
                                time.replace("apm", "PM")
                        } else {
                            if (frenchMeridiem.contains("nuit")) {
                                if ((hrsTime == "20" || hrsTime == "21" || hrsTime == "22" || hrsTime == "23")) {
                                    time.replace("nuit", "PM")
                                } else {
                                    time.replace("nuit", "AM")
                                }
                            } else {
                                time.replace(frenchMeridiem, " PM")
                            }
                        }
                    }
                }
                // For any locale containing "zh", the word in group 5 is replaced by one of two
                // prefixes placed before the time. The first listed word and one other always give
                // the first prefix. Two words depend on the hour (11, or 20 to 23), and every
                // other case gives the second prefix.
                localeString.contains("zh") && !DateFormat.is24HourFormat(p_context) -> {
                    val chineseMeridiem = match.groupValues[5]

                    hrsTime = time.split(":")[0]

                    hrsTime = if (chineseMeridiem.contains("上午")) {
                        "上午$time"
                    } else if (chineseMeridiem.contains("晚上")) {
                        "下午$time"
                    }  else if (chineseMeridiem.contains("下午")) {
                        if (hrsTime == "11")
                            "上午$time"
                        else
                            "下午$time"
                    }
                    else if (chineseMeridiem.contains("凌晨") ) {
                        if ((hrsTime == "20" || hrsTime == "21" || hrsTime == "22" || hrsTime == "23")) {
                            "下午$time"
                        } else {
                            "上午$time"
                        }
                    } else if( chineseMeridiem.contains("中午") ){
                        "下午$time"
                    } else if( chineseMeridiem.contains("早上") ){
                        "上午$time"
                    } else if( chineseMeridiem.contains("傍晚") ){
                        "下午$time"
                    } else {
                        "下午$time"
                    }
                }
                else -> {
                    // In other locales or in 24-hour mode, the time is passed on unchanged, with
                    // any A/P suffix still attached.
                    hrsTime = time
                }
            }

            // Both the check and the add below join group 1 and the adjusted time with a space to
            // fit the pattern from getDateTimeFormatasString. This check stops the whole parse at
            // the first unparseable header.
            if (datetimeToTimestamp("${match.groupValues[1]} $hrsTime", getDateTimeFormatasString(p_context)).toString() == "0") {
                WhatsappService.setNonSupportedRegionError(true)
                return arrayListOf()
            }

            // A sender equal to nickName is stored as INBOX and everyone else as SENT. When
            // nickName is null, no sender matches, so every message becomes SENT.
            allMessages.add(
                WhatsappMessage(
                    if (sender == nickName) {
                        Telephony.Sms.MESSAGE_TYPE_INBOX
                    } else {
                        Telephony.Sms.MESSAGE_TYPE_SENT
                    },
                    datetimeToTimestamp("${match.groupValues[1]} $hrsTime", getDateTimeFormatasString(p_context)).toLong(),
                    text
                )
            )
            // Any non-null value marks this line as a header, so it is not appended to its own
            // body below.
            lastSenderLine = true
        }
        //Else if the Pattern doesnt match but allMessages is not empty, it means we are on a next line body
        if (lastSenderLine == null && allMessages.size > 0) {

            //Get the last message
            allMessages[allMessages.lastIndex].body = allMessages[allMessages.lastIndex].body + "\n" + it
        }

        //If the last message has same timestamp as the message before it
        if (allMessages.size > 1 && allMessages[allMessages.lastIndex].messageEpoch == allMessages[allMessages.lastIndex - 1].messageEpoch) {
            // The comparison is against the previous message's epoch after any shift, so a second
            // message in the same second becomes +1 ms and sorts after the first. Example: epochs
            // 60000, 60000 become 60000, 60001. This check also runs on continuation lines, where
            // an already shifted pair no longer compares equal and sameEpochOffset resets to 0.
            sameEpochOffset += 1
            allMessages[allMessages.lastIndex].messageEpoch += sameEpochOffset
        } else {
            sameEpochOffset = 0
        }
    }
    // A file ending in a newline yields a final empty line, which appends "\n" to the last body.
    // trimEnd removes it and any other trailing newlines.
    if (allMessages.size > 0)
        allMessages[allMessages.lastIndex].body = allMessages[allMessages.lastIndex].body.trimEnd('\n')

    //Return all messages
    return allMessages
}

/**
 * The formats come from android.text.format.DateFormat, so they follow the user's locale and
 * 12/24-hour setting.
 */
fun getDateTimeFormat(p_context: Context): Pair<java.text.DateFormat, java.text.DateFormat> {
    val dfObject = DateFormat.getDateFormat(p_context)
    val tfObject = DateFormat.getTimeFormat(p_context)

    return Pair(dfObject, tfObject)
}

/**
 * Matches a date line such as "2021/1/5(x)" and captures the date before the parenthesis.
 */
private val japanRegex = "^(\\d{4}\\/\\d{1,2}\\/\\d{1,2})\\(.*\\)$".toRegex()
/**
 * Matches a date line such as "Tue, 1/5/2021", with three word characters, a comma and a
 * month/day/year date.
 */
private val usRegex = "^\\w\\w\\w, (\\d{1,2}\\/\\d{1,2}\\/\\d{4})$".toRegex()
/**
 * Matches a date line such as "5.1.2021 Abc", with a day.month.year date followed by three word
 * characters.
 */
private val trRegex = "^(\\d{1,2}\\.\\d{1,2}\\.\\d{4}) \\w{3}$".toRegex()

/**
 * Pairs each date-line regex with the pattern that parses its captured date. These
 * SimpleDateFormats have no explicit locale, so they use the default locale at creation.
 */
private val localeLINEList =
    listOf(
        LINELocale(japanRegex, SimpleDateFormat("y/M/d")),
        LINELocale(usRegex, SimpleDateFormat("M/d/y")),
        LINELocale(trRegex, SimpleDateFormat("d.M.y"))
    )
/**
 * Collects distinct names from lines shaped "HH:MM<tab>name<tab>text" and stops at the second one.
 * It throws GroupChatException if neither name appears in the file's first line, and it returns
 * null if fewer than two names were found. HashSet order is not file order, so which name is first
 * in the Pair is not fixed.
 */
@Throws(GroupChatException::class)
fun getParticapantsFromLINEChat(chatFileAsString: String): Pair<String, String>? {
    val participantsRegex = "^\\d\\d\\:\\d\\d\\t(.*)\\t.*$".toRegex()
    val participants = HashSet<String>()
    val listOfChatLines = chatFileAsString.lines()
    // lines() always returns at least one element, so index 0 exists even for empty input.
    val dayLine = listOfChatLines[0]
    for (line in chatFileAsString.lines()) {

        val match = participantsRegex.matchEntire(line)
        if (match != null)
            participants.add(match.groupValues[1])
        if (participants.size == 2) {
            if (findNicknameinFirstLine(dayLine, Pair(participants.first(), participants.last())) == null) {
                throw GroupChatException()
            }
            break
        }
    }
    return if (participants.size == 2) {
        Pair(participants.first(), participants.last())
    } else {
        logger?.severe("Error while parsing LINE chat file for participants")
        null
    }
}

/**
 * Returns the first of the pair that is a substring of the line, checking first before second. An
 * empty name counts as found on any line.
 */
fun findNicknameinFirstLine(firstLine: String, nicknames: Pair<String, String>): String? {
    if (firstLine.contains(nicknames.first)) {
        return nicknames.first
    }
    if (firstLine.contains(nicknames.second)) {
        return nicknames.second
    }
    return null
}
/**
 * Gets or creates the SMS thread for address, then builds one row per message and inserts them all
 * with a single bulkInsert, returning the inserted count. A message whose nickName equals nickName
 * is stored as INBOX and any other as SENT.
 */
fun importLINEMessages(pContext: Context, messages: List<LineMessage>, contactID: String, nickName: String?, address: String?, importType: String?): Int {
    val allMessagesContentValues = arrayListOf<ContentValues>()
    //Get or create the threadID in SMS DB
    val threadId = Utils.getOrCreateThreadId(pContext, address)

    messages.forEach {
        val smsData = ContentValues()
        smsData.put(Telephony.Sms.ADDRESS, address)
        smsData.put(Telephony.Sms.PERSON, contactID)
        // The Calendar only round-trips messageEpoch, so DATE holds the same milliseconds, written
        // as a string.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = it.messageEpoch
        // The suffix is what getLastAndFirstMessageFromSMSDB's LIKE filter and the duplicity
        // checks look for later.
        smsData.put(Telephony.Sms.BODY, it.body + " [$importType Import]")
        smsData.put(Telephony.Sms.READ, 1)
        if (nickName == it.nickName) {
            smsData.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
        } else {
            smsData.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT)
        }
        smsData.put(Telephony.Sms.DATE, calendar.timeInMillis.toString())
        smsData.put(Telephony.Sms.THREAD_ID, threadId)

        allMessagesContentValues.add(smsData)
    }
    val smsUri = Uri.parse("content://sms/")
    return pContext.contentResolver.bulkInsert(smsUri, allMessagesContentValues.toTypedArray())
}
/**
 * Works like importLINEMessages, but the caller supplies threadId and each message supplies its
 * own type. DATE is stored as the Long epoch.
 */
fun storeWhatsappMessages(pContext: Context, messages: List<WhatsappMessage>, address: String?, threadId: Long, contactID: String, importType: String?): Int {
    val allMessagesContentValues = arrayListOf<ContentValues>()

    messages.forEach {
        val smsData = ContentValues()
        smsData.put(Telephony.Sms.ADDRESS, address)
        smsData.put(Telephony.Sms.PERSON, contactID)
        smsData.put(Telephony.Sms.BODY, it.body + " [$importType Import]")
        smsData.put(Telephony.Sms.READ, 1)
        smsData.put(Telephony.Sms.TYPE, it.messageType)
        smsData.put(Telephony.Sms.DATE, it.messageEpoch)
        smsData.put(Telephony.Sms.THREAD_ID, threadId)

        allMessagesContentValues.add(smsData)
    }
    val smsUri = Uri.parse("content://sms/")
    return pContext.contentResolver.bulkInsert(smsUri, allMessagesContentValues.toTypedArray())
}
//Return old messages that are already imported
fun checkForDuplicity(pContext: Context, allMessages: List<WhatsappMessage>, threadId: Long, importType: String): WhatsappMessage? {
    //using query method
    val firstAndLastOfSMSDB = getLastAndFirstMessageFromSMSDB(pContext, threadId, importType)
    // Walks the parsed list from newest to oldest and returns the first message whose epoch and
    // suffixed body equal the newest stored import. Null means no stored import or no match.
    if (firstAndLastOfSMSDB != null) {
        val firstMessageSMSDBFormat = firstAndLastOfSMSDB.first
        val lastMessageSMSDBFormat = firstAndLastOfSMSDB.second
        allMessages.reversed().forEach {
            if (lastMessageSMSDBFormat.second == it.messageEpoch.toString() && lastMessageSMSDBFormat.first == it.body + " [$importType Import]") {
                return it
            }
        }
    }
    return null
}

/**
 * Returns (body, date) pairs for the oldest and newest rows in the thread whose body ends in "
 * [type Import]", ordered by DATE. It returns null without the READ_SMS permission or when no row
 * matches.
 */
fun getLastAndFirstMessageFromSMSDB(pContext: Context, threadId: Long, importType: String?): Pair<Pair<String, String>, Pair<String, String>>? {

    if (ContextCompat.checkSelfPermission(pContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
        logger?.severe("READ_SMS permission not granted, asking for it...")
        return null
    }
    val importSuffix = "[" + importType + " Import]"
    // sqlEscapeString quotes the suffix pattern, so a quote character in importType cannot end the
    // SQL literal.
    val cursor = pContext.contentResolver.query(Uri.parse("content://sms/"),
        arrayOf("BODY", "DATE"),
        "thread_id=" + threadId + " and body LIKE " + DatabaseUtils.sqlEscapeString("% $importSuffix")
        , null, "DATE")


    // With more than one row, the first and last rows of the date-sorted cursor give the oldest
    // and newest imports.
    if (cursor != null && cursor.count > 1) {
        cursor.moveToFirst()
        val smsDBFormatFirst = Pair(cursor.getString(0), cursor.getString(1))
        cursor.moveToLast()
        val smsDBFormatLast = Pair(cursor.getString(0), cursor.getString(1))
        cursor.close()
        return Pair(smsDBFormatFirst, smsDBFormatLast)
    } else if (cursor != null && cursor.count == 1) {
        cursor.moveToFirst()
        val smsDBFormatFirst = Pair(cursor.getString(0), cursor.getString(1))
        cursor.close()
        return Pair(smsDBFormatFirst, smsDBFormatFirst)
    } else {
        return null
    }

}

/**
 * Works the same way as checkForDuplicity, for LINE messages.
 */
fun checkForDuplicityLINE(pContext: Context, allMessages: List<LineMessage>, threadId: Long, importType: String?): LineMessage? {
    //using query method
    val firstAndLastOfSMSDB = getLastAndFirstMessageFromSMSDB(pContext, threadId, importType)
    if (firstAndLastOfSMSDB != null) {
        val firstMessageSMSDBFormat = firstAndLastOfSMSDB.first
        val lastMessageSMSDBFormat = firstAndLastOfSMSDB.second
        allMessages.reversed().forEach {
            if (lastMessageSMSDBFormat.second == it.messageEpoch.toString() && lastMessageSMSDBFormat.first == it.body + " [$importType Import]") {
                return it
            }
        }
    }
    return null
}
/**
 * Returns the parsed Date when the line reads as a date with a day name in the device's pattern,
 * or null otherwise. The caller can tell date header lines from message lines this way.
 */
fun parseDateFromLINE(aLine: String): Date? {
    val aDateTimeFormat = guessDateTimeFormatLINE(true)
    try {
        // DateFormat.parse(String) parses from the start of the text and may not use all of it, so
        // trailing text after a valid date still parses.
        return aDateTimeFormat.parse(aLine)
    } catch (e: ParseException) {
        // Not a date line
    }
    return null
}
/**
 * Builds a pattern from the skeleton "EEE y M d" or "y M d" for the default locale. The formatter
 * itself uses the system locale for day and month names.
 */
fun guessDateTimeFormatLINE(withDayName: Boolean): SimpleDateFormat {
    val systemLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
    return if (withDayName) {
        SimpleDateFormat(
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE y M d"),
            systemLocale
        )
    } else {
        SimpleDateFormat(
            DateFormat.getBestDateTimePattern(
                Locale.getDefault(),
                "y M d"
            ), systemLocale
        )
    }
}

/**
 * Shows a long snackbar with a dismiss action whose listener does nothing beyond Snackbar's own
 * dismissal.
 */
fun CACompatActivity.fSnackL(aString: String) {
    Console.showSnackBar(this, aString, Snackbar.LENGTH_LONG, false, getString(R.string.dismiss), View.OnClickListener {})
}
/**
 * Same as fSnackL, but the snackbar stays until dismissed.
 */
fun CACompatActivity.fSnackI(aString: String) {
    Console.showSnackBar(this, aString, Snackbar.LENGTH_INDEFINITE, false, getString(R.string.dismiss), View.OnClickListener {})
}
