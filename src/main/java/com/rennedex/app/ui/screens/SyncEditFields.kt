/*
 * Pairs with saveEditedSource, which writes the form values back and later clears editingSource.
 */
package com.rennedex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.rennedex.app.data.IncomeSource

// Copies the fields of the source being edited into the edit form state.
internal fun syncEditFields(
    editingSource: MutableState<IncomeSource?>,
    editSourceName: MutableState<String>,
    editSourceEmoji: MutableState<String>,
    editSourceLogoUri: MutableState<Any?>,
    selectedEditColor: MutableState<Color?>
) {
    // When nothing is being edited, the form fields keep their current values.
    if (editingSource.value != null) {
        editSourceName.value = editingSource.value!!.name
        // A source with no emoji shows an empty emoji field.
        editSourceEmoji.value = editingSource.value!!.iconEmoji ?: ""
        editSourceLogoUri.value = editingSource.value!!.logoUri
        // The stored Long is cut to its low 32 bits and read as ARGB, so 0xFFFFFFFF becomes opaque
        // white.
        selectedEditColor.value = editingSource.value!!.color?.let { Color(it.toInt()) }
    }
}
