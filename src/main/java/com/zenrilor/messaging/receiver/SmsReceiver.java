/*
 * Exposes MessagingReceiver's behaviour unchanged under this class name.
 */
package com.zenrilor.messaging.receiver;

public class SmsReceiver extends MessagingReceiver {
}
