/*
 * Holds app-wide currency and language state as StateFlows over the preference repositories. It
 * also passes the repository's entry and source flows straight through. Each toggle reads the
 * cached state value and writes the other option back to preferences, and the flows then emit the
 * new value.
 */
package com.rennedex.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rennedex.app.data.Currency
import com.rennedex.app.data.CurrencyPreferencesRepository
import com.rennedex.app.data.IncomeRepository
import com.rennedex.app.data.LanguagePreferencesRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 🌍 AppViewModel: Διαχειρίζεται τις Global Ρυθμίσεις της εφαρμογής.
 * Περιλαμβάνει Νόμισμα, Γλώσσα και εκθέτει τις ροές εγγραφών και πηγών.
 */
class AppViewModel(
    private val repository: IncomeRepository,
    private val currencyPrefs: CurrencyPreferencesRepository,
    private val languagePrefs: LanguagePreferencesRepository
) : ViewModel() {

    // Ζωντανό Νόμισμα (π.χ. EUR/RSD)
    val selectedCurrency = currencyPrefs.selectedCurrency
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Currency.EUR)

    // Ζωντανή Γλώσσα (π.χ. "el" / "en")
    val selectedLanguage = languagePrefs.selectedLanguage
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "el")

    /**
     * Not wrapped in stateIn, so each collector starts its own upstream collection.
     */
    val allEntries = repository.allEntriesWithSource
    val allSources = repository.allSources

    fun toggleCurrency() {
        // This is the cached StateFlow value, which stays at EUR until something has collected
        // selectedCurrency. The toggle only ever switches between EUR and RSD.
        val current = selectedCurrency.value
        val newCurr = if (current == Currency.EUR) Currency.RSD else Currency.EUR
        currencyPrefs.setCurrency(newCurr)
    }

    fun toggleLanguage() {
        viewModelScope.launch {
            val current = selectedLanguage.value
            // Αν είναι 'el', το αλλάζουμε σε 'en', διαφορετικά 'el'
            val newLang = if (current == "el") "en" else "el"
            languagePrefs.setLanguage(newLang)
        }
    }
}
