package com.zenrilor.poll.utils

import android.content.Context

import java.io.BufferedWriter
import java.io.File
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
        } catch (e: Exception) {
            e.printStackTrace()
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
