/*
 * Chooses one link preview for a message bubble from the holder's text. It tries an image URL
 * first, then any web URL, then a Google Maps URL, and calls clearMMS when none of them binds.
 * Each builder finds the first regex match in holder.data and binds a preview through the holder.
 * It wires a click that opens the link with an ACTION_VIEW intent, showing a toast when no app can
 * handle it. Each builder returns whether it bound a preview, and apply uses that result to decide
 * whether to try the next one.
 */
package com.zenrilor.messaging.ui.messagelist

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.database.model.Message
import java.util.regex.Pattern

internal class MessageLinkPreviewApplier(private val fragment: MessageListFragment) {
    private val activity: FragmentActivity? by lazy {
        fragment.activity
    }
    private val urlImagePattern = Pattern.compile(
        "\\b(https?:\\/\\/\\S+(?:png|jpe?g|gif)\\S*)\\b",
        Pattern.CASE_INSENSITIVE
                or Pattern.MULTILINE
                or Pattern.DOTALL
    )
    private val urlGoogleMapPattern = Pattern.compile(
        "\\b(http|https):\\/\\/(www\\.)?google\\.com(\\.\\w*)?\\/maps\\/(place\\/[^@]*)?@([0123456789\\.,-]*z)(\\/data=[\\!:\\.\\-0123456789abcdefmsx]+)?",
        Pattern.CASE_INSENSITIVE
                or Pattern.MULTILINE
                or Pattern.DOTALL
    )
    private val urlWebPattern = Pattern.compile("\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]",
        Pattern.CASE_INSENSITIVE
                or Pattern.MULTILINE
                or Pattern.DOTALL
    )
    fun apply(holder: MessageListViewHolder, message: Message) {
        // The !! throws if smsBodyText is null; every click handler below also relies on this
        // view's context.
        if (holder.smsBodyText!!.context == null) return
        if(!buildImageLinkPreview(holder,message))
            if(!buildWebUrlsLinkPreview(holder,message))
                if(!buildMapLinkPreview(holder,message))
                    // Runs only when all three builders return false.
                    holder.clearMMS()

    }


    private fun buildImageLinkPreview(holder: MessageListViewHolder, message: Message): Boolean {
        var endImageLinkIndex = 0
        var startImageLinkIndex = 0
        var validLink = ""
        // Empty or null text leaves validLink as "", so the builder returns false and binds
        // nothing.
        if(!TextUtils.isEmpty(holder.data)) {
            val imgMatcher = urlImagePattern.matcher(holder.data)
            if (imgMatcher.find()) {
                // Group 1 spans the whole pattern here, so this start equals the match start.
                startImageLinkIndex = imgMatcher.start(1)
                endImageLinkIndex = imgMatcher.end()
                validLink = holder.data!!.subSequence(startImageLinkIndex, endImageLinkIndex).toString()
            }
        }
        if(validLink.isNotEmpty()){
            holder.bindStaticImage(
                validLink,
                message.type == 1,
                View.OnClickListener { v ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(validLink))
                    // startActivity throws ActivityNotFoundException when no app handles the URL,
                    // and the toast reports it instead.
                    try {
                        holder.smsBodyText!!.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            holder.smsBodyText!!.context,
                            holder.smsBodyText!!.context.getString(R.string.not_browser_installed),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                holder
            )
        }
        return validLink.isNotEmpty()
    }


    private fun buildWebUrlsLinkPreview(holder: MessageListViewHolder, message: Message): Boolean {
        var endImageLinkIndex = 0
        var startImageLinkIndex = 0
        var validLink = ""
        if(!TextUtils.isEmpty(holder.data)) {
            val imgMatcher = urlWebPattern.matcher(holder.data)
            if (imgMatcher.find()) {
                startImageLinkIndex = imgMatcher.start(1)
                endImageLinkIndex = imgMatcher.end()
                if (imgMatcher.start() < startImageLinkIndex && holder.data!![endImageLinkIndex - 1] == ')') endImageLinkIndex--
                validLink = holder.data!!.subSequence(startImageLinkIndex, endImageLinkIndex).toString()
            }
        }
        if(validLink.isNotEmpty()){
            holder.bindWebPreviewLink(
                validLink,
                message.type == 1,
                View.OnClickListener { v ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(validLink))
                    // The same opening and toast fallback applies to the trimmed web link.
                    try {
                        holder.smsBodyText!!.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            holder.smsBodyText!!.context,
                            holder.smsBodyText!!.context.getString(R.string.not_browser_installed),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                holder
            )
        }
        return validLink.isNotEmpty()
    }

    private fun buildMapLinkPreview(holder: MessageListViewHolder, message: Message): Boolean {
        var endImageLinkIndex = 0
        var startImageLinkIndex = 0
        var validLink = ""
        var location = ""
        if(!TextUtils.isEmpty(holder.data)) {
            // Only the first map URL in the text is previewed.
            val imgMatcher = urlGoogleMapPattern.matcher(holder.data)
            if (imgMatcher.find()) {
                // building link
                startImageLinkIndex = imgMatcher.start(1)
                endImageLinkIndex = imgMatcher.end()
                validLink = holder.data!!.subSequence(startImageLinkIndex, endImageLinkIndex).toString()
                // retrieving location
                startImageLinkIndex = imgMatcher.start(5)
                endImageLinkIndex = imgMatcher.end(5)
                location = holder.data!!.subSequence(startImageLinkIndex, endImageLinkIndex).toString()
            }
        }
        if(validLink.isNotEmpty()){
            val finalValidLink = validLink
            holder.bindMapLinkPreview(
                finalValidLink,
                location,
                message.type == 1,
                View.OnClickListener { v ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalValidLink))
                    // The click opens the full matched map URL, not the extracted location.
                    try {
                        holder.smsBodyText!!.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            holder.smsBodyText!!.context,
                            holder.smsBodyText!!.context.getString(R.string.not_browser_installed),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                holder
            )
        }
        return validLink.isNotEmpty()
    }
}
