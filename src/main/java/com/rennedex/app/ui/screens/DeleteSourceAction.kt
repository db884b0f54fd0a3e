/*
 * Wraps a delete request for one income source as a no-argument function that calls
 * viewModel.deleteSource.
 */
package com.rennedex.app.ui.screens

import com.rennedex.app.data.IncomeSource
import com.rennedex.app.viewmodel.SettingsViewModel

internal class DeleteSourceAction(
    private val viewModel: SettingsViewModel,
    private val source: IncomeSource
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteSource(source)
    }
}
