/*
 * Walks a message cursor one row per callback. Each onDone reads the next row into a Message and
 * passes it, together with this handler, to loader.myFunction. After the last row, a background
 * task polls the loader's counters every 100 ms until every processed message has a result or 30 s
 * pass. It then resets the counters and notifies the listener if the activity is still alive.
 */
package com.zenrilor.messaging.ui.stream

import android.database.Cursor
import android.util.Log
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.interfaces.StreamResultsResponseListener

class StreamCardsHandler(
    private val loader: StreamListLoader,
    private val messages: Cursor,
    private val listener: StreamResultsResponseListener
) : StreamListLoader.MyHandler {
    override fun onDone() {
        // Each call consumes one row; the else branch runs once the cursor sits on its last row.
        if(!messages.isLast) {
            messages.moveToNext()
            val message = Message()
            message.fillFromCursor(messages)
            loader.myFunction(this, message)
        } else{
            Log.d(StreamListLoader.TAG, "All Batch Calls Done ")
            MessagingApp.getApplication().mExecutor.execute(object : Runnable {
                override fun run() {
                    Log.d(StreamListLoader.TAG, "Going to the loop ")
                    // Poll every 100 ms for up to 30 s until all messages have results
                    var i = 0
                    // Example: if results never catch up, the loop sleeps 300 times for 100 ms;
                    // setting i to 30000 ends it early.
                    while (i < 30000) {
                        Log.d(StreamListLoader.TAG, "Running the loop waited $i")
                        try {
                            Thread.sleep(100)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                        i += 100
                        Log.d(StreamListLoader.TAG, "messagesProcessed " + loader.messagesProcessed + " messagesProcessedWithResults " + loader.messagesProcessedWithResults)
                        Log.d(StreamListLoader.TAG, "messagesProcessedWithSuccessResults " + loader.messagesProcessedWithSuccessResults)
                        // A finishing or destroyed activity ends the wait early; loader.activity
                        // must be non-null here or !! throws.
                        if (loader.activity!!.isFinishing || loader.activity!!.isDestroyed) {
                            i = 30000
                        }
                        // Done when results have caught up with processed messages, for example 12
                        // processed and 12 with results.
                        if (loader.messagesProcessed <= loader.messagesProcessedWithResults) {
                            Log.d(StreamListLoader.TAG, "The loop has finished by arraylist $i")
                            i = 30000
                        }
                    }
                    // The counters are reset only when the listener is notified; after a timeout
                    // with a live activity, the listener still fires.
                    if (!loader.activity!!.isFinishing && !loader.activity!!.isDestroyed) {
                        loader.messagesProcessed = 0
                        loader.messagesProcessedWithResults = 0
                        listener.onDone()
                    }
                }
            })
        }
    }
}
