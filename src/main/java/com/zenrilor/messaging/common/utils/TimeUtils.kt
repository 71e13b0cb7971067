package com.zenrilor.messaging.common.utils

import android.content.Context

import java.util.Date

object TimeUtils {
    /**
     * Epoch milliseconds, read fresh on each access.
     */
    val now: Long
        get() = Date().time

    val SECOND: Long = 1000
    /**
     * In milliseconds: MINUTE 60,000, HOUR 3,600,000, DAY 86,400,000.
     */
    val MINUTE = SECOND * 60
    private val HOUR = MINUTE * 60
    private val DAY = HOUR * 24
    private val WEEK = DAY * 7

    /**
     * Formats a [Date] based on the user's 12 or 24 hour format setting.
     * @param context [Context] for checking if 24 hour format is enabled
     * @param date [Date] to format
     */
    fun formatTime(context: Context, date: Date): String {
        // 14:05 shows as "14:05" here and "2:05 PM" below.
        return if (android.text.format.DateFormat.is24HourFormat(context)) {
            android.text.format.DateFormat.format("HH:mm", date).toString()
        } else {
            android.text.format.DateFormat.format("h:mm a", date).toString()
        }
    }


}
