package com.zenrilor.messaging.ui.stream

/**
 * Orders a message's card wrappers by position, lowest first, the order they are shown in.
 */
internal class StreamItemBinderSortBy : Comparator<StreamItemBinder.RichCardsViewWrapper> {
    override fun compare(o1: StreamItemBinder.RichCardsViewWrapper, o2: StreamItemBinder.RichCardsViewWrapper): Int {
        return o1.position.compareTo(o2.position)
    }
}
