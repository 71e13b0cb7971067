/*
 * A two-state on/off value, with each constant carrying a private lowercase string.
 */
package com.zenrilor.whatsapp

enum class ToggleType(private val str: String) {
    ON("on"),
    OFF("off");
}
