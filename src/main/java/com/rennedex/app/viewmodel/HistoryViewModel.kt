/*
 * Shows stored income entries, each paired with its source, with amounts converted to the user's
 * selected currency, and writes edits and deletions back through the repository. The list is
 * rebuilt whenever either the repository flow or the currency choice emits, so a currency switch
 * re-renders the history without a new query. Edited amounts pass through convertFromInputAmount
 * before saving, which reverses the display conversion applied on read.
 */
package com.rennedex.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rennedex.app.data.Currency
import com.rennedex.app.data.CurrencyPreferencesRepository
import com.rennedex.app.data.IncomeEntry
import com.rennedex.app.data.IncomeEntryWithSource
import com.rennedex.app.data.IncomeRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val repository: IncomeRepository,
    private val currencyPrefs: CurrencyPreferencesRepository
) : ViewModel() {

    val selectedCurrency: StateFlow<Currency> = currencyPrefs.selectedCurrency

    /**
     * Each item is copied with only its entry's amount replaced, so the source and other fields
     * pass through and the repository's objects stay unmodified. Collectors see an empty list
     * until the first combined value arrives.
     */
    val allEntries: StateFlow<List<IncomeEntryWithSource>> =
        repository.allEntriesWithSource
            .combine(selectedCurrency) { entries, currency ->
                entries.map { item ->
                    item.copy(
                        entry = item.entry.copy(
                            amount = currencyPrefs.convertToDisplayAmount(item.entry.amount, currency)
                        )
                    )
                }
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = emptyList()
            )

    fun deleteEntry(entry: IncomeEntry) {
        viewModelScope.launch {
            repository.deleteEntry(entry)
        }
    }

    /**
     * displayAmount is in display currency.
     */
    fun updateEntry(entry: IncomeEntry, displayAmount: Double, note: String?) {
        viewModelScope.launch {
            // The currency is read when the coroutine runs, so the conversion uses whatever is
            // selected at save time.
            val baseAmount = currencyPrefs.convertFromInputAmount(displayAmount, selectedCurrency.value)
            repository.updateEntry(entry.copy(amount = baseAmount, note = note))
        }
    }
}
