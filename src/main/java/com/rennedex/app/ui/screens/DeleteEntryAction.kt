/*
 * Callback that hands one stored entry to the view model for deletion.
 */
package com.rennedex.app.ui.screens

import com.rennedex.app.data.IncomeEntryWithSource
import com.rennedex.app.viewmodel.DashboardViewModel

/** Deletes the entry of [entryWithSource] through the view model. */
internal class DeleteEntryAction(
    private val viewModel: DashboardViewModel,
    private val entryWithSource: IncomeEntryWithSource
) : () -> Unit {
    override fun invoke() {
        // Only the entry is passed, not its source.
        viewModel.deleteEntry(entryWithSource.entry)
    }
}
