/*
 * Orders choice items by choiceCount, largest first, by comparing the second count against the
 * first.
 */
package com.zenrilor.poll.fragments

import com.zenrilor.poll.models.ChoicesItem

import java.util.Comparator

object ChoiceCountDescending: Comparator<ChoicesItem> {
    override fun compare(o1: ChoicesItem, o2: ChoicesItem): Int {
        return o2.choiceCount.compareTo(o1.choiceCount)
    }

}
