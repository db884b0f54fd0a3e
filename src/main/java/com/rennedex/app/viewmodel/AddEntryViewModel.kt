/*
 * Turns a user's income input into a stored entry. It exposes the source list and the current
 * currency for the form. On save, it converts the typed amount and inserts the entry in the
 * background.
 */
package com.rennedex.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rennedex.app.data.CurrencyPreferencesRepository
import com.rennedex.app.data.IncomeEntry
import com.rennedex.app.data.IncomeRepository
import com.rennedex.app.data.IncomeSource
import java.util.Calendar
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ⚙️ AddEntryViewModel: Διαχειρίζεται την καταχώριση εσόδων.
 */
class AddEntryViewModel(
    private val repository: IncomeRepository,
    private val currencyPrefs: CurrencyPreferencesRepository
) : ViewModel() {

    /**
     * Starts as an empty list. It keeps the upstream alive for 5 seconds after the last collector
     * leaves, so a quick rotation does not restart it.
     */
    val sources = repository.allSources
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList<IncomeSource>())

    val selectedCurrency = currencyPrefs.selectedCurrency

    fun saveEntry(sourceId: Long, amount: Double, note: String, dateMillis: Long? = null) {
        // Returns at once and reports nothing back. If the ViewModel is cleared mid-save, the
        // conversion and insert are cancelled.
        viewModelScope.launch {
            // Αν δεν δοθεί ημερομηνία, χρησιμοποιείται η τρέχουσα
            val finalDate = dateMillis ?: Calendar.getInstance().timeInMillis

            // The currency is read at save time, so the typed amount is taken as being in that
            // currency. The converted value, not the typed one, is what gets stored.
            val amountEur = currencyPrefs.convertFromInputAmount(
                amountInput = amount,
                inputCurrency = selectedCurrency.value
            )

            val newEntry = IncomeEntry(
                sourceId = sourceId,
                amount = amountEur,
                timestamp = finalDate,
                note = note
            )
            repository.insertEntry(newEntry)
        }
    }
}
