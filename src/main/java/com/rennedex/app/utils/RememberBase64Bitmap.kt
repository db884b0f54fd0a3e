/*
 * Decodes a data-URI logo once for each distinct `logoUri` and keeps the `Bitmap` across
 * recompositions. Null, or text without that header, yields null.
 */
package com.rennedex.app.utils

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberBase64Bitmap(logoUri: String?): Bitmap? {
    return remember(logoUri) {
        if (logoUri != null && logoUri.startsWith("data:image/")) {
            ImageLoader.decodeBase64ToBitmap(logoUri)
        } else {
            null
        }
    }
}
