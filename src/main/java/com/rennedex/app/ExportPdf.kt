/*
 * Writes a PDF of the current entries, sources and selected currency to the document at the given
 * URI, then shows a success or error message on the main thread. Each State is read once, at the
 * moment generatePdf is called.
 */
package com.rennedex.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.State

import com.rennedex.app.data.Currency
import com.rennedex.app.data.IncomeEntryWithSource
import com.rennedex.app.data.IncomeSource
import com.rennedex.app.utils.AppStrings
import com.rennedex.app.utils.ExportHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportPdf(
    context: Context,
    uri: Uri,
    strings: AppStrings,
    allEntries: State<List<IncomeEntryWithSource>>,
    allSources: State<List<IncomeSource>>,
    selectedCurrency: State<Currency>
) {
    try {
        val outputStream = context.contentResolver.openOutputStream(uri)
        // The use block closes the stream even if generatePdf throws, and the exception then
        // reaches the catch below.
        outputStream?.use { stream ->
            ExportHelper.generatePdf(stream, allEntries.value, allSources.value, selectedCurrency.value, strings)
        }
        withContext(Dispatchers.Main) {
            showPdfExportSuccess(context, strings)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            showPdfExportError(context, strings)
        }
    }
}
