/*
 * Applies the user's choice for an attachment. Empty bytes clear the compose view's pending
 * gallery URI, file path and photo path. Non-empty bytes are wrapped in a Message.Part, stored in
 * slot 0 of the shared array and handed to the compose view at idx.
 */
package com.zenrilor.messaging.ui.view

import android.net.Uri
import android.view.View

import com.klinker.android.send_message.Message

import kotlin.jvm.internal.Ref

internal class AttachmentClickListener(private val finalBytes: ByteArray?, private val compiled: Array<Message.Part?>, private val type: String?, private val displayName: String?, private val composeView: ComposeView, objectRef: Ref.ObjectRef<*>, longRef: Ref.LongRef, private val contentUri: Uri?, private val idx: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        // finalBytes must not be null here, or the !! throws.
        if (finalBytes!!.size == 0) {
            composeView.galleryURI = null
            composeView.filePath = null
            composeView.mCurrentPhotoPath = null
        } else {
            compiled[0] = Message.Part(finalBytes, type, displayName, contentUri)

            composeView.modifyPart(compiled[0]!!, idx)
        }
    }
}
