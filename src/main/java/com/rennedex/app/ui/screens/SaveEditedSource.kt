/*
 * Saves the edit form back through the view model, then closes the editor. A picked logo is turned
 * into a data URI first, and saveStatus marks the save as in progress until the editor is cleared.
 */
package com.rennedex.app.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.rennedex.app.data.IncomeSource
import com.rennedex.app.viewmodel.SettingsViewModel

import kotlinx.coroutines.delay

internal suspend fun saveEditedSource(
    viewModel: SettingsViewModel,
    saveStatus: MutableState<Int>,
    editSourceLogoUri: MutableState<Any?>,
    context: Context,
    editingSource: MutableState<IncomeSource?>,
    editSourceName: MutableState<String>,
    selectedEditColor: MutableState<Color?>,
    editSourceEmoji: MutableState<String>
) {
    // Status stays 1 during the logo read, the update and the 600 ms pause, then returns to 0.
    saveStatus.value = 1

    // A picked Uri is read and embedded as a base64 data URI; anything else is stored as text.
    val logoUriToSave = when (val uri = editSourceLogoUri.value) {
        null -> null
        is Uri -> {
            try {
                val inputStream = context.contentResolver.openInputStream(uri)
                val bytes = inputStream?.use { it.readBytes() }
                if (bytes != null) {
                    "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                } else {
                    null
                }
            } catch (e: Exception) {
                // A read error is logged and saves the source with no logo rather than stopping
                // the save.
                e.printStackTrace()
                null
            }
        }
        else -> uri.toString()
    }

    // editingSource must be non-null here, otherwise the !! throws before anything is saved.
    viewModel.updateSource(
        editingSource.value!!,
        editSourceName.value.trim(),
        selectedEditColor.value?.toArgb()?.toLong()?.let { it and 0xFFFFFFFFL },
        editSourceEmoji.value.trim().ifBlank { null },
        logoUriToSave
    )
    // The editor is cleared only after this pause, so the in-progress status stays visible for 600
    // ms.
    delay(600)
    editingSource.value = null
    saveStatus.value = 0
}
