package com.zenrilor.messaging.common

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private const val TAG = "IOUtils"

/**
 * Closes a stream, cursor or other Closeable, ignoring null and logging a failure to close
 * instead of throwing it.
 */
fun closeSilent(closeable: Closeable?) {
    if (closeable == null) return
    try {
        closeable.close()
    } catch (e: IOException) {
        Log.w(TAG, "close failed", e)
    } catch (e: RuntimeException) {
        Log.w(TAG, "close failed", e)
    }
}

/**
 * Copies the whole input to the output and flushes it, then closes both streams, also when the
 * copy fails. A read or write failure is thrown after the streams are closed.
 */
@Throws(IOException::class)
fun writeToOutputAndCleanup(input: InputStream, output: OutputStream) {
    try {
        input.copyTo(output)
        output.flush()
    } finally {
        closeSilent(input)
        closeSilent(output)
    }
}

/**
 * The same silent close under the name that cursor code calls it by.
 */
object CursorUtil {
    @JvmStatic
    fun closeSilent(closeable: Closeable?) = com.zenrilor.messaging.common.closeSilent(closeable)
}
