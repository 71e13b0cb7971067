/*
 * Holds one phone-number row for display, with every field optional, and supplies the DiffUtil
 * callback the list adapter uses to compare old and new lists.
 */
package com.zenrilor.messaging.ui.acquire_number

import androidx.recyclerview.widget.DiffUtil

data class MASecondNumber(
    val friendlyName: String? = null,
    val phoneNumber: String? = null,
    val lata: String? = null,
    val locality: String? = null,
    val rateCenter: String? = null,
    val latitude: String? = null,
    val longitude: String? = null,
    val region: String? = null,
    val postalCode: String? = null,
    val isoCountry: String? = null
) {
    companion object {
        val DIFF_CALLBACK: DiffUtil.ItemCallback<MASecondNumber> =
            object : DiffUtil.ItemCallback<MASecondNumber>() {
                override fun areItemsTheSame(
                    oldItem: MASecondNumber,
                    newItem: MASecondNumber
                ): Boolean {
                    // Items match by phoneNumber alone, so two entries that both lack a number
                    // count as the same item.
                    return oldItem.phoneNumber == newItem.phoneNumber
                }

                override fun areContentsTheSame(
                    oldItem: MASecondNumber,
                    newItem: MASecondNumber
                ): Boolean {
                    // An item that differs only in locality, region or isoCountry counts as
                    // unchanged and is not rebound.
                    return oldItem.friendlyName == newItem.friendlyName
                            && oldItem.phoneNumber == newItem.phoneNumber
                }
            }
    }
}
