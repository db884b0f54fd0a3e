/*
 * Callback that sets the shared editing state to one entry and then refills the two text states
 * from that same entry.
 */
package com.rennedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.rennedex.app.data.IncomeEntryWithSource
import java.util.Locale

/** Starts editing [entryWithSource], prefilling the amount and note fields. */
internal class EditEntryAction(
    private val entryWithSource: IncomeEntryWithSource,
    private val editingEntry: MutableState<IncomeEntryWithSource?>,
    private val editAmount: MutableState<String>,
    private val editNote: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        editingEntry.value = entryWithSource
        // Locale.US keeps a dot as the decimal separator on any device, so 12.5 becomes "12.50".
        val s = String.format(Locale.US, "%.2f", entryWithSource.entry.amount)
        editAmount.value = s
        // A null note becomes an empty string.
        editNote.value = entryWithSource.entry.note ?: ""
    }
}
