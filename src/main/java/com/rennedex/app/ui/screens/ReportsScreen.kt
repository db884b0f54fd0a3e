/*
 * The yearly report: a year chosen from the years that have entries, the annual summary card
 * (total, monthly average, best month, best source), and a card per month that expands to its
 * per-source breakdown, one month open at a time.
 */
package com.rennedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rennedex.app.utils.Formatter
import com.rennedex.app.utils.LocalAppStrings
import com.rennedex.app.viewmodel.AppViewModelProvider
import com.rennedex.app.viewmodel.MonthReportData
import com.rennedex.app.viewmodel.ReportsViewModel

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportsScreen(
    viewModel: ReportsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Strings come from a composition local, so switching the language recomposes every text on
    // this screen without any state here changing.
    val strings = LocalAppStrings.current
    // The years, summary and breakdown are collected with explicit initial values: an empty chip
    // row, the no-data text and no month cards show until each flow first emits.
    val availableYears by viewModel.availableYears.collectAsState(initial = emptyList())
    val selectedYear by viewModel.selectedYear.collectAsState()
    val annualSummary by viewModel.annualSummary.collectAsState(initial = null)
    val monthlyBreakdown by viewModel.monthlyBreakdown.collectAsState(initial = emptyList())
    // Kept as a State object rather than delegated, so it can be handed to the month items, which
    // read the currency themselves when they compose.
    val selectedCurrency = viewModel.selectedCurrency.collectAsState()
    // Holds the index of the one open month, or null when all are closed. It uses remember rather
    // than rememberSaveable, so it resets to all closed when the activity is recreated.
    val expandedMonthIndex = remember { mutableStateOf<Int?>(null) }
    // Reading the symbol here means a currency change recomposes the summary card with the new
    // symbol.
    val symbol = selectedCurrency.value.symbol

    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(strings.reports, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(strings.year, style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip click closes any open month before switching years. Otherwise the
                    // same month index would stay open in the newly chosen year.
                    availableYears.forEach { year ->
                        FilterChip(
                            selected = year == selectedYear,
                            onClick = { expandedMonthIndex.value = null; viewModel.selectYear(year) },
                            label = { Text(year.toString()) }
                        )
                    }
                }
            }
        }
        item {
            // The summary is copied to a local so the null check below can smart-cast it; a
            // delegated state property cannot be smart-cast.
            val summary = annualSummary
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2332))
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${strings.annualSummary} $selectedYear", fontWeight = FontWeight.Bold, color = Color.White)
                    // The summary is null for a year without entries, for example after selecting
                    // 2023 when only 2024 and 2025 have data.
                    if (summary == null) {
                        Text(strings.noData, color = Color.White.copy(alpha = 0.6f))
                    } else {
                        Text("${strings.totalEarnings}: ${Formatter.formatCurrency(summary.totalEarnings, symbol)}", color = Color.White)
                        Text("${strings.monthlyAverage}: ${Formatter.formatCurrency(summary.monthlyAverage, symbol)}", color = Color.White)
                        Text("${strings.bestMonth}: ${summary.bestMonthName} (${Formatter.formatCurrency(summary.bestMonthAmount, symbol)})", color = Color.White)
                        Text("${strings.bestSource}: ${summary.bestSourceName} (${Formatter.formatCurrency(summary.bestSourceAmount, symbol)})", color = Color.White)
                    }
                }
            }
        }
        // The list is read once, so the item count, the keys and the item contents all use the
        // same list in one composition pass.
        val items = monthlyBreakdown
        // Keys are derived from each month's monthIndex, so an item's state stays tied to its
        // month rather than to its position.
        items(
            count = items.size,
            key = ReportsItemsKey(MonthReportData::monthIndex, items),
            contentType = ReportsItemsContentType(ReportsItemsNullContentType, items)
        ) { index -> ReportsMonthItemContent(items, expandedMonthIndex, selectedCurrency)(this, index) }
    }
}
