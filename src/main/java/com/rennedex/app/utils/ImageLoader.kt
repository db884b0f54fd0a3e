/*
 * Turns Base64 image text into a `Bitmap`, with or without a data-URI header, and returns null
 * instead of throwing.
 */
package com.rennedex.app.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object ImageLoader {
    fun decodeBase64ToBitmap(base64Str: String): Bitmap? {
        return try {
            // Strip any "data:image/..." prefix if present
            val cleanStr = if (base64Str.startsWith("data:image/")) {
                base64Str.substringAfter("base64,")
            } else {
                base64Str
            }
            // Malformed Base64 throws `IllegalArgumentException`, which the catch turns into null.
            // `decodeByteArray` returns null for bytes that are not a known image format.
            val decodedBytes = Base64.decode(cleanStr, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
