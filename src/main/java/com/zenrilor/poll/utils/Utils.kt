package com.zenrilor.poll.utils

import android.content.Context

import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.IOException

import org.json.JSONObject

@SuppressWarnings("All")
object Utils {
    /**
     * Smallest positive Float, not the most negative value.
     */
    const val FLOAT_EPSILON = Float.MIN_VALUE
    @JvmStatic
    fun saveToLocalMemory(
            mContext: Context,
            fileName: String,
            jsonObject: JSONObject
    ): File {
        val fileOutputPath = mContext.filesDir
        val path = "$fileOutputPath/$fileName"
        val fout = File(fileOutputPath, fileName)
        var fileWriter: BufferedWriter? = null
        try {
            fileWriter = BufferedWriter(FileWriter(fout))
            fileWriter.write(jsonObject.toString())
            // Writes the buffer out here, so a full disk fails in this try and not in close().
            fileWriter.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            // Both callers handle FileNotFoundException, as for a file that could not be opened.
            throw FileNotFoundException("$fileName not saved: ${e.message}")
        } finally {
            try {
                fileWriter?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return File(path)
    }

    /**
     * A null or absent file is ignored, and the delete result is not checked.
     */
    fun deleteFile(file: File?) {
        if (file != null && file.exists()) {
            file.delete()
        }
    }
}
