/*
 * Holds the base URL for requests, and Release supplies it.
 */
package com.zenrilor.data

sealed class Configuration {
    abstract val baseUrl: String

    object Release : Configuration() {
        override val baseUrl = "https://api.messaging.example/v2/"
    }
}
