/*
 * Runs the given lambda once on an AsyncTask background thread, with no result.
 */
package com.zenrilor.whatsapp

import android.os.AsyncTask

class doAsync(private val handler: () -> Unit) : AsyncTask<Void, Void, Void>() {
    override fun doInBackground(vararg params: Void?): Void? {
        handler()
        return null
    }
}
