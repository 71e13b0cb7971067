package com.zenrilor.whatsapp

import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * The output video format MediaTranscoder aims for: H.264 no larger than the encoding's size
 * (the longer side at most longerLength) at the encoding's bit rate. A video already within that
 * size needs no re-encoding.
 */
class AndroidStandardFormatStrategy(private val encoding: Encoding) {

    enum class Encoding(val longerLength: Int, val shorterLength: Int, val bitRate: Int) {
        HD_720P(1280, 720, 5000 * 1000)
    }

    /**
     * The format to re-encode the input video to, or null when the input already fits the
     * encoding's size. For example a 1920x1080 input gives 1280x720, a 640x480 input gives null.
     */
    fun createVideoOutputFormat(inputFormat: MediaFormat): MediaFormat? {
        val width = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
        val height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
        val longer = maxOf(width, height)
        val shorter = minOf(width, height)
        if (longer <= encoding.longerLength && shorter <= encoding.shorterLength) {
            return null
        }
        // Scale so both sides fit, keeping the aspect ratio; encoders want even sizes.
        val scale = minOf(encoding.longerLength.toDouble() / longer, encoding.shorterLength.toDouble() / shorter)
        val outWidth = (width * scale).toInt() and 1.inv()
        val outHeight = (height * scale).toInt() and 1.inv()
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight)
        format.setInteger(MediaFormat.KEY_BIT_RATE, encoding.bitRate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        return format
    }
}
