/*
 * Loads a whole file into a byte array and copies streams: one copy drains an InputStream into an
 * OutputStream through 2 KB buffers and counts the bytes, and the other writes a stream into a
 * file.
 */
package com.zenrilor.messaging.utils

import com.zenrilor.messaging.common.writeToOutputAndCleanup
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileUtils {
    @JvmStatic
    fun filePathToBytes(filePath: String?): ByteArray? {
        // The array is sized from the file length before reading and is filled by a single read
        // call. If opening or reading throws, the trace is printed and the zero-filled array is
        // still returned.
        val file = File(filePath)
        val size = file.length().toInt()
        val bytes = ByteArray(size)
        try {
            BufferedInputStream(FileInputStream(file)).use { buf ->
                buf.read(bytes, 0, bytes.size)
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bytes
    }

    @Throws(IOException::class)
    @JvmStatic
    fun copy(input: InputStream?, output: OutputStream?): Int {
        // Both the copy buffer and the buffered wrappers use 2048 bytes, so each loop pass moves
        // at most one buffer.
        val BUFFER_SIZE = 1024 * 2
        val buffer = ByteArray(BUFFER_SIZE)
        val `in` = BufferedInputStream(input, BUFFER_SIZE)
        val out = BufferedOutputStream(output, BUFFER_SIZE)
        var count = 0
        var n: Int
        try {
            while (`in`.read(buffer, 0, BUFFER_SIZE).also { n = it } != -1) {
                out.write(buffer, 0, n)
                count += n
            }
            out.flush()
        } finally {
            try {
                out.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                `in`.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return count
    }

    @Throws(IOException::class)
    fun copy(input: InputStream, dst: File) {
        // FileOutputStream creates dst or truncates it if it exists, before any bytes are written.
        writeToOutputAndCleanup(input, FileOutputStream(dst))
    }
}
