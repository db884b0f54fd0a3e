/*
 * Draws one month of a report list as a tappable card, for use as an item in a lazy list. Every
 * item shares a single expanded-month state, so at most one month is open at a time, and tapping a
 * card toggles it.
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
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rennedex.app.data.Currency
import com.rennedex.app.viewmodel.MonthReportData

/**
 * Each card holds the same expanded-index state, so writing a month's index there collapses
 * whichever card was open before.
 */
class ReportsMonthItemContent(
    private val items: List<MonthReportData>,
    private val expandedMonthIndex: MutableState<Int?>,
    private val selectedCurrency: State<Currency>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or this lookup throws.
        val month = items[index]
        // This matches on monthIndex, not list position: the card at index 0 with monthIndex 5 is
        // open when the shared value is 5.
        val expanded = expandedMonthIndex.value == month.monthIndex
        // Tapping a card collapses it if open, otherwise expands it
        val onClick = remember(expanded, month) { ExpandedMonthToggle(expanded, month, expandedMonthIndex) }
        // The currency State object is passed through as-is to ReportsCardContent, not its current
        // value.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = onClick
                ),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2332)),
            content = { ReportsCardContent(expanded, month, selectedCurrency)(this) },
        )
    }
}
