/*
 * Reuses the MMS library's push receiver unchanged under this app's package.
 */
package com.zenrilor.messaging.receiver;

public class PushReceiver extends com.android.mms.transaction.PushReceiver {
}
