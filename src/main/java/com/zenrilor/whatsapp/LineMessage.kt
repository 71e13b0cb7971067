/*
 * One message with a nickname, an epoch in milliseconds and a body.
 */
package com.zenrilor.whatsapp

data class LineMessage(val nickName: String, val messageEpoch: Long, val body: String)
