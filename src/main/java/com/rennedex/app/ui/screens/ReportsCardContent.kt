/*
 * Draws one month's report card: a header with the month name, its total in the selected currency
 * and an up or down arrow, followed by the month's details while expanded. The class is a
 * composable function object on ColumnScope, so it can stand in for a column content lambda. The
 * caller supplies the expansion flag, and the currency comes in as a State.
 */
package com.rennedex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.rennedex.app.data.Currency
import com.rennedex.app.utils.Formatter
import com.rennedex.app.viewmodel.MonthReportData

/**
 * isExpanded is fixed for the life of an instance, so showing or hiding the details takes a new
 * instance built with the other value.
 */
internal class ReportsCardContent(
    private val isExpanded: Boolean,
    private val monthReport: MonthReportData,
    private val selectedCurrency: State<Currency>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // SpaceBetween puts the name and total at the start and the arrow at the far end
                // of the full width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(text = monthReport.monthName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                        // Reading selectedCurrency.value here ties this text to that State, so a
                        // change of currency recomposes it with the new symbol.
                        Text(
                            text = Formatter.formatCurrency(monthReport.total, selectedCurrency.value.symbol),
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // Arrow shows whether the month's details are expanded
                    Icon(
                        imageVector = if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                        contentDescription = null,
                        tint = Color.White.copy(alpha = 0.5f)
                    )
                }
                // The details animate in and out as isExpanded changes, and they receive the State
                // itself rather than its current value.
                AnimatedVisibility(visible = isExpanded) { with(MonthBreakdownContent(monthReport, selectedCurrency)) { Content() } }
            }
        }
    }
}
