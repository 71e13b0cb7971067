/*
 * Two import sources, each with a display string and a bracketed tag returned by toTag.
 */
package com.zenrilor.whatsapp

enum class ImportType(val str: String) {
    WhatsApp("WhatsApp"),
    LINE("LINE");

    fun toTag(): String {
        return when (this) {
            WhatsApp -> {
                "[WhatsApp Import]"
            }
            LINE -> {
                "[LINE Import]"
            }
        }
    }
}
