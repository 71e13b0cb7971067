/*
 * Orders poll choices by choice count, highest first, so a choice with 7 sorts before one with 3.
 */
package com.zenrilor.messaging.ui.stream

import com.zenrilor.poll.models.ChoicesItem

internal object ChoiceCountComparator : Comparator<ChoicesItem> {
    override fun compare(o1: ChoicesItem, o2: ChoicesItem): Int {
        return o2.choiceCount.compareTo(o1.choiceCount)
    }
}
