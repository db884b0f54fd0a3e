/*
 * Holds the app-wide database, income repository and three preference repositories, each built
 * lazily on first access and then shared.
 */
package com.rennedex.app

import android.app.Application

import com.rennedex.app.data.CurrencyPreferencesRepository
import com.rennedex.app.data.IncomeRepository
import com.rennedex.app.data.LanguagePreferencesRepository
import com.rennedex.app.data.RenneDexDatabase
import com.rennedex.app.data.SecurityPreferencesRepository

class RenneDexApplication : Application() {
    val database by lazy { RenneDexDatabase.getDatabase(this) }
    /**
     * The first access to repository also forces the database to be built.
     */
    val repository by lazy { IncomeRepository(database.incomeDao()) }
    val currencyPrefs by lazy { CurrencyPreferencesRepository(this) }
    val languagePrefs by lazy { LanguagePreferencesRepository(this) }
    val securityPrefs by lazy { SecurityPreferencesRepository(this) }
}
