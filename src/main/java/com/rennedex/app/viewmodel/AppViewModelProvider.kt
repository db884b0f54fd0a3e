/*
 * Builds every ViewModel from the application object carried in CreationExtras. The factory is
 * registered with the view model factory DSL, where each initializer is matched to its ViewModel
 * class. When a screen requests one, that block runs and pulls the repository and preference
 * objects the ViewModel's constructor takes from the application.
 */
package com.rennedex.app.viewmodel

import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

/**
 * 🚀 AppViewModelProvider: Ο "Factory" των ViewModels.
 * Εδώ δηλώνουμε όλα τα ViewModels που έχει η εφαρμογή και πώς να τα "χτίσει".
 * Χρησιμοποιεί τα δεδομένα από την RenneDexApplication ως starting point.
 */
object AppViewModelProvider {
    /**
     * --- Factory ---
     * "Σηκώνει" τα ViewModels περνώντας τους τα ζωτικά τους δεδομένα
     * (Repositories & Preferences).
     */
    val Factory = viewModelFactory {

        // AppViewModel (Γλώσσα, Νόμισμα & Global Actions)
        initializer {
            // Each renneDexApplication() call casts the same extras entry, so all three arguments
            // come from one application object.
            AppViewModel(
                renneDexApplication().repository,
                renneDexApplication().currencyPrefs,
                renneDexApplication().languagePrefs
            )
        }

        // DashboardViewModel
        initializer {
            // Dashboard and Reports get the same three dependencies as AppViewModel.
            DashboardViewModel(
                renneDexApplication().repository,
                renneDexApplication().currencyPrefs,
                renneDexApplication().languagePrefs
            )
        }

        // AddEntryViewModel (Καταχώρηση Εσόδου)
        initializer {
            // AddEntry and History get only the repository and currency preferences, no language
            // preferences.
            AddEntryViewModel(
                renneDexApplication().repository,
                renneDexApplication().currencyPrefs
            )
        }

        // HistoryViewModel (Ιστορικό Κινήσεων)
        initializer {
            HistoryViewModel(
                renneDexApplication().repository,
                renneDexApplication().currencyPrefs
            )
        }

        // ReportsViewModel (Γραφήματα & Στατιστικά)
        initializer {
            ReportsViewModel(
                renneDexApplication().repository,
                renneDexApplication().currencyPrefs,
                renneDexApplication().languagePrefs
            )
        }

        // SettingsViewModel (Ρυθμίσεις)
        initializer {
            // Settings gets security preferences instead of currency or language preferences.
            SettingsViewModel(
                renneDexApplication().repository,
                renneDexApplication().securityPrefs
            )
        }
    }
}
