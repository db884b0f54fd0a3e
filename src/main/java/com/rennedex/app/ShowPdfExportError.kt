/*
 * Shows the same error message as the CSV export, as a long toast.
 */
package com.rennedex.app

import android.content.Context
import android.widget.Toast
import com.rennedex.app.utils.AppStrings

fun showPdfExportError(context: Context, strings: AppStrings) {
    Toast.makeText(context, strings.exportError, Toast.LENGTH_LONG).show()
}
