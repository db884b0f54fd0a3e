/*
 * Lists every entry, newest first, with its source, date, note and amount in the selected
 * currency, and lets each one be edited (amount and note) or deleted. EditEntryDialog is shared
 * with the calendar screen.
 */
package com.rennedex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rennedex.app.data.IncomeEntry
import com.rennedex.app.data.IncomeEntryWithSource
import com.rennedex.app.utils.Formatter
import com.rennedex.app.utils.LocalAppStrings
import com.rennedex.app.viewmodel.AppViewModelProvider
import com.rennedex.app.viewmodel.HistoryViewModel
import java.text.SimpleDateFormat

/**
 * Shown while editingEntry holds an entry; saving hands the typed amount (in the selected
 * currency) and note to onSave, and a non-numeric amount keeps the dialog open.
 */
@Composable
internal fun EditEntryDialog(
    editingEntry: MutableState<IncomeEntryWithSource?>,
    editAmount: MutableState<String>,
    editNote: MutableState<String>,
    onSave: (IncomeEntry, Double, String?) -> Unit
) {
    val strings = LocalAppStrings.current
    // When no entry is being edited nothing is composed, so callers can keep this call in place at
    // all times. editAmount and editNote are never cleared here; they keep their text until
    // something sets them again.
    val entryWithSource = editingEntry.value ?: return
    AlertDialog(
        onDismissRequest = { editingEntry.value = null },
        title = { Text("${strings.edit}: ${entryWithSource.source.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label carries no currency symbol, and the amount is passed on as typed.
                OutlinedTextField(
                    value = editAmount.value,
                    onValueChange = { editAmount.value = it },
                    label = { Text(strings.amount) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                OutlinedTextField(value = editNote.value, onValueChange = { editNote.value = it }, label = { Text(strings.note) })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val amount = parseAmount(editAmount.value)
                if (amount != null) {
                    // The note is trimmed, and a blank one becomes null, so "  " clears the note.
                    // An empty or non-numeric amount, such as "" or "abc", parses to null and
                    // nothing is saved.
                    onSave(entryWithSource.entry, amount, editNote.value.trim().ifBlank { null })
                    // The dialog closes only after onSave has been called.
                    editingEntry.value = null
                }
            }) { Text(strings.save) }
        },
        dismissButton = { TextButton(onClick = { editingEntry.value = null }) { Text(strings.cancel) } }
    )
}

/**
 * The edit dialog's state is held here. It goes to EditEntryAction for both the card tap and the
 * edit icon, and to EditEntryDialog at the end. Deletes go straight to the view model.
 */
@Composable
fun HistoryScreen(
    viewModel: HistoryViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val strings = LocalAppStrings.current
    val allEntries by viewModel.allEntries.collectAsState()
    val currency by viewModel.selectedCurrency.collectAsState()
    val editingEntry = remember { mutableStateOf<IncomeEntryWithSource?>(null) }
    val editAmount = remember { mutableStateOf("") }
    val editNote = remember { mutableStateOf("") }
    // One formatter per locale, rebuilt only when the language changes.
    val dateFormat = remember(strings.locale) { SimpleDateFormat("dd MMM yyyy", strings.locale) }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(strings.history, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The message sits above the list, which is still composed but has no rows.
        if (allEntries.isEmpty()) {
            Text(strings.noEntries, color = Color.White.copy(alpha = 0.6f), modifier = Modifier.padding(top = 16.dp))
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 12.dp)) {
            // The sort runs again on every recomposition. Keys are entry ids, so rows keep their
            // identity when the order changes. LazyColumn throws on a duplicate key, so the ids
            // must be unique.
            items(allEntries.sortedByDescending { it.entry.timestamp }, key = { it.entry.id }) { entryWithSource ->
                Card(
                    modifier = Modifier.fillMaxWidth()
                        .clickable(onClick = EditEntryAction(entryWithSource, editingEntry, editAmount, editNote)),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2332))
                ) {
                    Row(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The emoji is left out when it is null, as in SourcePicker.
                            Text(
                                listOfNotNull(entryWithSource.source.iconEmoji, entryWithSource.source.name).joinToString(" "),
                                fontWeight = FontWeight.Bold, color = Color.White
                            )
                            // SimpleDateFormat.format takes the millisecond timestamp directly as
                            // a Number.
                            Text(dateFormat.format(entryWithSource.entry.timestamp), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                            // A null or blank note draws no line at all.
                            entryWithSource.entry.note?.takeIf { it.isNotBlank() }?.let {
                                Text(it, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // The amount is shown as the view model gives it, with the current
                        // currency's symbol.
                        Text(Formatter.formatCurrency(entryWithSource.entry.amount, currency.symbol), fontWeight = FontWeight.Bold, color = Color.White)
                        // This is the same action as a tap on the card, so both open the same
                        // dialog.
                        IconButton(onClick = EditEntryAction(entryWithSource, editingEntry, editAmount, editNote)) {
                            Icon(Icons.Default.Edit, contentDescription = strings.edit)
                        }
                        // The entry is deleted at once, with no confirmation.
                        IconButton(onClick = { viewModel.deleteEntry(entryWithSource.entry) }) {
                            Icon(Icons.Default.Delete, contentDescription = strings.delete)
                        }
                    }
                }
            }
        }
    }
    // Saving an edit calls the view model's updateEntry with the typed amount and the trimmed
    // note, or null for a blank one.
    EditEntryDialog(editingEntry, editAmount, editNote) { entry, amount, note -> viewModel.updateEntry(entry, amount, note) }
}
