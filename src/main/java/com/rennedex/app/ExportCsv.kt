/*
 * Writes the entries as CSV, in the selected currency, to a stream opened on the given URI, then
 * shows a long toast for success or failure. Both toasts are switched onto the main dispatcher, so
 * the function can be called from a background coroutine.
 */
package com.rennedex.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.State
import com.rennedex.app.data.Currency
import com.rennedex.app.data.IncomeEntryWithSource
import com.rennedex.app.utils.AppStrings
import com.rennedex.app.utils.ExportHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Génère et enregistre le rapport au format CSV à l'emplacement donné par l'URI
 */
suspend fun exportCsv(
    context: Context,
    uri: Uri,
    strings: AppStrings,
    allEntries: State<List<IncomeEntryWithSource>>,
    selectedCurrency: State<Currency>
) {
    try {
        // use closes the stream after writing, even when CSV generation throws.
        context.contentResolver.openOutputStream(uri)?.use { outputStream ->
            ExportHelper.generateCsv(outputStream, allEntries.value, selectedCurrency.value, strings)
        }
        withContext(Dispatchers.Main) {
            Toast.makeText(context, strings.exportSuccess, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            Toast.makeText(context, strings.exportError, Toast.LENGTH_LONG).show()
        }
    }
}
