/*
 * Draws one income source row of a lazy list as a clickable card, chosen by index from items.
 * Tapping the card sets editingSource, the same state that syncEditFields copies into the edit
 * form and saveEditedSource clears after saving. The card's inner content is drawn by
 * SettingsSourceContent.
 */
package com.rennedex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.rennedex.app.data.IncomeSource
import com.rennedex.app.utils.AppStrings
import com.rennedex.app.viewmodel.SettingsViewModel

class SettingsSourceItem(
    private val items: List<IncomeSource>,
    private val editingSource: MutableState<IncomeSource?>,
    private val viewModel: SettingsViewModel,
    private val strings: AppStrings
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must fall within items, or this lookup throws.
        val source = items[index]
        // The click captures this row's source, so each card opens its own source for editing.
        Card(
            modifier = Modifier.fillMaxWidth().clickable { editingSource.value = source },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2332)),
            elevation = CardDefaults.cardElevation(0.dp),
            border = null
        ) {
            SettingsSourceContent(viewModel, source, strings)
        }
    }
}
