/*
 * No-argument callback that records one entry as being edited, then loads its amount and note into
 * the text states.
 */
package com.rennedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.rennedex.app.data.IncomeEntryWithSource
import java.util.Locale

/** Starts editing [entryWithSource], prefilling the amount and note fields. */
internal class EditEntryButtonAction(
    private val entryWithSource: IncomeEntryWithSource,
    private val editingEntry: MutableState<IncomeEntryWithSource?>,
    private val editAmount: MutableState<String>,
    private val editNote: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        editingEntry.value = entryWithSource
        // Two decimals with a dot in every locale, for example 3 becomes "3.00".
        val s = String.format(Locale.US, "%.2f", entryWithSource.entry.amount)
        editAmount.value = s
        // Missing notes show as empty text.
        editNote.value = entryWithSource.entry.note ?: ""
    }
}
