/*
 * The add-income screen: a source picked from the saved sources, an amount typed in the selected
 * currency, an optional note and a date. Saving goes through AddEntryViewModel, which stores the
 * amount in EUR; an empty or non-numeric amount, or no source, saves nothing. SourcePicker and
 * parseAmount are shared with the calendar and history screens.
 */
package com.rennedex.app.ui.screens

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rennedex.app.data.IncomeSource
import com.rennedex.app.utils.LocalAppStrings
import com.rennedex.app.viewmodel.AddEntryViewModel
import com.rennedex.app.viewmodel.AppViewModelProvider
import java.text.SimpleDateFormat
import java.util.Calendar

/** Reads an amount typed with either a comma or a point; null when it is not a number. */
internal fun parseAmount(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()

/**
 * Draws one chip per source, in list order, with the emoji before the name when there is one. The
 * picker holds no state: the chip whose id equals selectedId shows as selected, no chip does when
 * selectedId is null, and a tap only reports the id to onSelect.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SourcePicker(sources: List<IncomeSource>, selectedId: Long?, onSelect: (Long) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        sources.forEach { source ->
            FilterChip(
                selected = source.id == selectedId,
                onClick = { onSelect(source.id) },
                label = { Text(listOfNotNull(source.iconEmoji, source.name).joinToString(" ")) }
            )
        }
    }
}

/**
 * All field state lives in plain remember, so leaving through onDone and coming back starts again
 * with empty fields and the current date.
 */
@Composable
fun AddEntryScreen(
    onDone: () -> Unit,
    viewModel: AddEntryViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val strings = LocalAppStrings.current
    val context = LocalContext.current
    val sources by viewModel.sources.collectAsState(initial = emptyList())
    val currency by viewModel.selectedCurrency.collectAsState()
    // This stays null until a chip is tapped, and the save button does nothing while it is null.
    var sourceId by remember { mutableStateOf<Long?>(null) }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var dateMillis by remember { mutableStateOf(Calendar.getInstance().timeInMillis) }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(strings.addIncome, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(strings.source, style = MaterialTheme.typography.titleSmall)
        SourcePicker(sources, sourceId) { sourceId = it }
        OutlinedTextField(
            value = amount,
            onValueChange = { amount = it },
            label = { Text("${strings.amount} (${currency.symbol})") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text(strings.note) }, modifier = Modifier.fillMaxWidth())
        // The picker opens on the current dateMillis. set(year, month, day) changes only the date
        // and keeps the time of day, and both Calendar and the picker count months from 0. For
        // example, 14:35 on 1 March with 3 March picked gives 14:35 on 3 March.
        OutlinedButton(onClick = {
            val cal = Calendar.getInstance().apply { timeInMillis = dateMillis }
            DatePickerDialog(context, { _, year, month, day ->
                dateMillis = cal.apply { set(year, month, day) }.timeInMillis
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }) {
            // The date is formatted with the bundle's locale each time the button text is drawn.
            Text("${strings.date}: ${SimpleDateFormat("dd/MM/yyyy", strings.locale).format(dateMillis)}")
        }
        // parseAmount trims the text and turns commas into points. " 12,50 " becomes 12.5, while
        // "1.234,5" becomes "1.234.5" and fails, so nothing is saved and the screen stays open.
        Button(
            onClick = {
                val value = parseAmount(amount)
                val id = sourceId
                if (value != null && id != null) {
                    // The note is trimmed but not turned into null, so a blank note is passed as
                    // an empty string.
                    viewModel.saveEntry(id, value, note.trim(), dateMillis)
                    // onDone is called as soon as saveEntry returns.
                    onDone()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(strings.save) }
        // Cancel discards everything typed on this screen.
        OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text(strings.cancel) }
    }
}
