/*
 * Turns lines of text into LineMessage values. A line that parseDateFromLINE reads as a date sets
 * the current day. A later line of HH:MM, tab, nickname, tab, body becomes a message at that time,
 * and any other line is dropped.
 */
package com.zenrilor.whatsapp

import java.util.Date

private val timeRegex = Regex("^(\\d\\d)\\:(\\d\\d)\\t(.*)\\t(.*)$")
/**
 * tailrec runs the self-call as a loop. i counts the earlier messages that share the current
 * minute.
 */
tailrec fun parseLINEChatFileRec(fileAsStringList: List<String>, date: Date?, i: Int, resultList: List<LineMessage>): List<LineMessage> {
    var recDate = date;
    var sameMinuteOffset = i;
    var messages = resultList
    if (fileAsStringList.isEmpty()) {
        return messages
    } else {
        val newDate = parseDateFromLINE(fileAsStringList.first())
        val newList = if (fileAsStringList.size == 1) emptyList<String>() else fileAsStringList.subList(1, fileAsStringList.size)

        // Date lines, and lines before the first date, take the else branch and reset the offset.
        if (newDate == null && recDate != null) {
            //parse message
            timeRegex.matchEntire(fileAsStringList.first())?.let { result ->
                val hours = result.groupValues[1].toInt()
                val minutes = result.groupValues[2].toInt()
                // This mutates the shared Date in place.
                recDate.setHours(hours)
                recDate.setMinutes(minutes)
                val messageEpoch = recDate.getTime()
                // messages within the same minute get consecutive epochs so they stay distinct
                val nicknamedMessageEpoch = if (messages.isNotEmpty() && messages.last().messageEpoch == messageEpoch + sameMinuteOffset) {
                    messageEpoch + sameMinuteOffset + 1
                } else {
                    messageEpoch
                }
                val message = listOf(
                        LineMessage(
                                nickName = result.groupValues[3],
                                messageEpoch = nicknamedMessageEpoch,
                                body = result.groupValues[4]
                        )
                )


                if (messageEpoch == nicknamedMessageEpoch) {
                    sameMinuteOffset = 0
                } else {
                    sameMinuteOffset++
                }
                messages = messages + message

            }
        } else {
            recDate = newDate
            sameMinuteOffset = 0
        }
        return parseLINEChatFileRec(newList, recDate, sameMinuteOffset, messages)
    }
}
