/*
 * Shows the selected month as a grid of days, Monday first, each with its daily total in the
 * selected currency. Picking a day lists its entries as cards (CalendarEntryCardContent, which
 * deletes through DeleteEntryAction); tapping a card edits its amount and note, and an entry can
 * be added for the picked day.
 */
package com.rennedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rennedex.app.RenneDexApplication
import com.rennedex.app.data.IncomeEntryWithSource
import com.rennedex.app.utils.Formatter
import com.rennedex.app.utils.LocalAppStrings
import com.rennedex.app.viewmodel.AppViewModelProvider
import com.rennedex.app.viewmodel.DailyData
import com.rennedex.app.viewmodel.DashboardViewModel
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Month, per-day data, sources and currency come from DashboardViewModel. Only UI state is kept
 * here: the picked day, the entry being edited with its two text fields, and whether the add
 * dialog is open. The picked day is stored as a DailyData but matched by dayOfMonth only.
 */
@Composable
fun CalendarScreen(
    viewModel: DashboardViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val strings = LocalAppStrings.current
    // This is used only to convert each amount of the picked day into the selected currency for
    // display.
    val currencyPrefs = (LocalContext.current.applicationContext as RenneDexApplication).currencyPrefs
    val dailyEarnings by viewModel.dailyEarnings.collectAsState()
    val selectedMonth by viewModel.selectedMonth.collectAsState()
    val sources by viewModel.allSources.collectAsState()
    val selectedCurrency = viewModel.selectedCurrency.collectAsState()
    val selectedDay = remember { mutableStateOf<DailyData?>(null) }
    // These three MutableState objects are handed whole to EditEntryAction and EditEntryDialog,
    // which read and write them.
    val editingEntry = remember { mutableStateOf<IncomeEntryWithSource?>(null) }
    val editAmount = remember { mutableStateOf("") }
    val editNote = remember { mutableStateOf("") }
    var showAddDialog by remember { mutableStateOf(false) }

    // Blank cells before day 1 line it up under its weekday, with Monday first
    val leadingBlanks = (selectedMonth.get(Calendar.DAY_OF_WEEK) + 5) % 7
    // With the blank count from above, a month whose first day is a Wednesday (DAY_OF_WEEK 4)
    // gives (4 + 5) % 7 = 2 nulls before day 1. Sunday (1) gives 6, and Monday (2) gives 0. The
    // nulls become empty cells and each DailyData becomes a day cell, which is why the list is
    // typed Any?.
    val items: List<Any?> = List(leadingBlanks) { null } + dailyEarnings
    // The picked day is looked up again in the latest data, so added, edited or deleted entries show
    val pickedDay = selectedDay.value?.let { picked -> dailyEarnings.firstOrNull { it.dayOfMonth == picked.dayOfMonth } }
    // Day entries come in EUR; the cards show and edit them in the selected currency
    val pickedEntries = pickedDay?.entries.orEmpty().map {
        // Only these copies carry the converted amount; the view model's data is left as it was.
        // The cards and EditEntryAction receive the copies, so an edit starts from the figure
        // shown.
        it.copy(entry = it.entry.copy(amount = currencyPrefs.convertToDisplayAmount(it.entry.amount, selectedCurrency.value)))
    }
    // Recomputed only when the month or the locale changes. The first letter is upper-cased in
    // case the locale writes month names in lower case.
    val monthStr = remember(selectedMonth, strings.locale) {
        SimpleDateFormat("MMMM yyyy", strings.locale).format(selectedMonth.time).replaceFirstChar { it.uppercase() }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // The picked day is cleared first because it is matched by day number and would
            // otherwise select the same number in the new month.
            IconButton(onClick = { selectedDay.value = null; viewModel.previousMonth() }) { Icon(Icons.Default.ChevronLeft, contentDescription = null) }
            Text(monthStr, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            IconButton(onClick = { selectedDay.value = null; viewModel.nextMonth() }) { Icon(Icons.Default.ChevronRight, contentDescription = null) }
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            // dayAbbreviations must hold seven labels, Monday first, to line up with the grid
            // columns and the blank count.
            strings.dayAbbreviations.forEach { day ->
                Text(day, modifier = Modifier.weight(1f), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
        // A lazy grid inside a vertically scrolling Column needs a bounded height. So grid
        // scrolling is off and the height is whole rows of 56 dp, a 52 dp cell plus 2 dp padding
        // on each side. For example, 2 blanks and 31 days give (33 + 6) / 7 = 5 rows, which is 280
        // dp.
        LazyVerticalGrid(
            columns = GridCells.Fixed(7),
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).height(((items.size + 6) / 7 * 56).dp),
            userScrollEnabled = false
        ) {
            items(
                count = items.size,
                span = CalendarItemSpanLookup({ _, _ -> GridItemSpan(1) }, items),
                contentType = CalendarItemKeyLookup(CalendarItemNullContentType, items)
            ) { index ->
                val daily = items[index] as DailyData?
                if (daily == null) {
                    // A blank cell draws nothing but still fills one of the seven columns.
                    Spacer(Modifier.aspectRatio(1f))
                } else {
                    // This compares against pickedDay rather than selectedDay, so the highlight
                    // goes away if the day is missing from the latest data.
                    val isSelected = pickedDay?.dayOfMonth == daily.dayOfMonth
                    // Keyed on daily, so a new click handler is built when that day's data
                    // changes.
                    val onPick = remember(daily) { SelectDayAction(daily, selectedDay) }
                    Column(
                        modifier = Modifier.padding(2.dp).height(52.dp).clip(RoundedCornerShape(8.dp))
                            .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.3f) else Color(0xFF1A2332))
                            .clickable(onClick = onPick),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(daily.dayOfMonth.toString(), fontWeight = FontWeight.Bold, color = Color.White, fontSize = 13.sp)
                        // A day with a total of zero or less shows no figure. %.0f rounds to whole
                        // units, so 123.6 is drawn as 124.
                        if (daily.total > 0) {
                            Text(String.format(strings.locale, "%.0f", daily.total), color = MaterialTheme.colorScheme.primary, fontSize = 9.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
        if (pickedDay != null) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // The heading repeats the day's total, this time with full currency formatting.
                Text(
                    "${pickedDay.dayOfMonth} $monthStr: ${Formatter.formatCurrency(pickedDay.total, selectedCurrency.value.symbol)}",
                    fontWeight = FontWeight.Bold
                )
                Button(onClick = { showAddDialog = true }) { Text(strings.addIncome) }
            }
            if (pickedEntries.isEmpty()) {
                Text(strings.noEntries, color = Color.White.copy(alpha = 0.6f), modifier = Modifier.padding(vertical = 8.dp))
            }
            // Each card opens the edit dialog through EditEntryAction with the converted copy.
            // CalendarEntryCardContent returns the card body as a function, which is called here
            // with the Card's ColumnScope as its receiver.
            pickedEntries.forEach { entryWithSource ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                        .clickable(onClick = EditEntryAction(entryWithSource, editingEntry, editAmount, editNote)),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2332)),
                    content = { CalendarEntryCardContent(entryWithSource, viewModel, selectedCurrency)(this) }
                )
            }
        }
    }

    // The dialog is placed after the Column and is composed whenever editingEntry is set. The
    // amount given to updateEntry is the one typed, in the selected currency.
    EditEntryDialog(editingEntry, editAmount, editNote) { entry, amount, note -> viewModel.updateEntry(entry, amount, note) }

    if (showAddDialog && pickedDay != null) {
        // These are remembered inside the if, so they are discarded when the dialog closes and
        // start empty each time it opens.
        var sourceId by remember { mutableStateOf<Long?>(null) }
        var amount by remember { mutableStateOf("") }
        var note by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            title = { Text("${strings.addIncome}: ${pickedDay.dayOfMonth} $monthStr") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SourcePicker(sources, sourceId) { sourceId = it }
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { amount = it },
                        label = { Text("${strings.amount} (${selectedCurrency.value.symbol})") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text(strings.note) })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val value = parseAmount(amount)
                    val id = sourceId
                    if (value != null && id != null) {
                        // Midday of the picked day, so no time-zone shift moves it to another day
                        val timestamp = (selectedMonth.clone() as Calendar).apply {
                            set(Calendar.DAY_OF_MONTH, pickedDay.dayOfMonth)
                            set(Calendar.HOUR_OF_DAY, 12)
                        }.timeInMillis
                        // The clone leaves the shared selectedMonth as it was. Unlike on the add
                        // screen, a blank note is passed as null here.
                        viewModel.insertEntry(id, value, note.trim().ifBlank { null }, timestamp)
                        // The dialog closes only after a valid save. A missing source or a
                        // non-numeric amount keeps it open with its text.
                        showAddDialog = false
                    }
                }) { Text(strings.save) }
            },
            dismissButton = { TextButton(onClick = { showAddDialog = false }) { Text(strings.cancel) } }
        )
    }
}
