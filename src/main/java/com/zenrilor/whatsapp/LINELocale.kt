/*
 * Holds a regex together with a SimpleDateFormat as one value with data-class equality.
 */
package com.zenrilor.whatsapp

import java.text.SimpleDateFormat

data class LINELocale(val localRegex: Regex, val localDateFormat: SimpleDateFormat)
