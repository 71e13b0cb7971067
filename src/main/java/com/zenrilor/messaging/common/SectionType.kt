/*
 * Pairs a section type with a count and compares them by value. Both fields start at 0 and can be
 * changed only inside this class.
 */
package com.zenrilor.messaging.common

class SectionType {
    var type: Int = 0
        private set
    var count: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        return if (other is SectionType) {
            (other.type == type && other.count == count)
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // Type 1 with count 2 hashes to 33.
        return type * 31 + count
    }

    companion object {
        val PINNED = 0
        val TODAY = 1
    }
}
