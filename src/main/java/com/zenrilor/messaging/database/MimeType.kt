package com.zenrilor.messaging.database

/**
 * The MIME types of message content and the checks on them. Every check takes null (no type) and
 * ignores case.
 */
object MimeType {

    val TEXT_PLAIN = "text/plain"
    val IMAGE_GIF = "image/gif"

    private val VCARD_TYPES = setOf("text/x-vcard", "text/vcard")

    /**
     * Any image type, GIF included.
     */
    fun isImage(mimeType: String?): Boolean = hasPrefix(mimeType, "image/")

    /**
     * An image that doesn't move: any image type but GIF.
     */
    fun isStaticImage(mimeType: String?): Boolean =
        isImage(mimeType) && !mimeType.equals(IMAGE_GIF, ignoreCase = true)

    /**
     * Null when there is no type.
     */
    fun isVideo(mimeType: String?): Boolean? = mimeType?.let { hasPrefix(it, "video/") }

    /**
     * Null when there is no type.
     */
    fun isAudio(mimeType: String?): Boolean? = mimeType?.let { hasPrefix(it, "audio/") }

    /**
     * Null when there is no type.
     */
    fun isVcard(mimeType: String?): Boolean? = mimeType?.let { it.lowercase() in VCARD_TYPES }

    /**
     * Media shown by itself in the image view of a message, without a bubble: static images,
     * GIFs and videos.
     */
    fun isExpandedMedia(mimeType: String?): Boolean = isImage(mimeType) || isVideo(mimeType) == true

    /**
     * Content the app can show in a message: plain text, images, videos, audio and vCards.
     */
    fun isSupported(mimeType: String?): Boolean =
        mimeType.equals(TEXT_PLAIN, ignoreCase = true) || isImage(mimeType)
                || isVideo(mimeType) == true || isAudio(mimeType) == true || isVcard(mimeType) == true

    private fun hasPrefix(mimeType: String?, prefix: String): Boolean =
        mimeType != null && mimeType.startsWith(prefix, ignoreCase = true)
}
