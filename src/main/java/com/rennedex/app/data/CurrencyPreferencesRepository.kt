/*
 * Keeps the chosen currency in SharedPreferences and mirrors it in a StateFlow, so observers see
 * changes at once. It also converts amounts between EUR and the other currencies at a fixed rate:
 * input is converted into EUR, and display values are converted out of it.
 */
package com.rennedex.app.data

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CurrencyPreferencesRepository(context: Context) {
    private val prefs = context.getSharedPreferences("rennedex_prefs", Context.MODE_PRIVATE)
    private val KEY_CURRENCY = "selected_currency"

    /**
     * Filled from preferences during construction, so the flow has a value before any collector
     * arrives; this relies on prefs being initialised first.
     */
    private val _selectedCurrency = MutableStateFlow(getCurrencyFromPrefs())
    val selectedCurrency: StateFlow<Currency> = _selectedCurrency.asStateFlow()

    fun setCurrency(currency: Currency) {
        // edit applies asynchronously by default, so the flow updates right away while the disk
        // write may still be pending.
        prefs.edit { putString(KEY_CURRENCY, currency.name) }
        _selectedCurrency.value = currency
    }

    private fun getCurrencyFromPrefs(): Currency {
        val savedName = prefs.getString(KEY_CURRENCY, "EUR") ?: "EUR"
        return try {
            Currency.valueOf(savedName)
        } catch (e: Exception) {
            Currency.EUR
        }
    }

    // Formula to convert EUR to target display
    fun convertToDisplayAmount(amountInEur: Double, targetCurrency: Currency): Double {
        return when (targetCurrency) {
            Currency.EUR -> amountInEur
            // Example: 10 EUR displays as 10 × 117.0 = 1170.0 RSD.
            Currency.RSD -> amountInEur * EUR_TO_RSD_RATE
        }
    }

    // Formula to convert user input to EUR
    fun convertFromInputAmount(amountInput: Double, inputCurrency: Currency): Double {
        return when (inputCurrency) {
            Currency.EUR -> amountInput
            // Example: an input of 2340 RSD becomes 2340 / 117.0 = 20.0 EUR.
            Currency.RSD -> amountInput / EUR_TO_RSD_RATE
        }
    }

    companion object {
        const val EUR_TO_RSD_RATE = 117.0
    }
}
