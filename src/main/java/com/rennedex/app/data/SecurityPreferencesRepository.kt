/*
 * Keeps the biometric-enabled flag in private SharedPreferences and mirrors it in a StateFlow that
 * is seeded from storage at construction, defaulting to false.
 */
package com.rennedex.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SecurityPreferencesRepository(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences("rennedex_prefs", Context.MODE_PRIVATE)
    private val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
    
    /**
     * This relies on prefs and KEY_BIOMETRIC_ENABLED being initialized above it, because property
     * initializers run from top to bottom.
     */
    private val _isBiometricEnabled = MutableStateFlow(getBiometricEnabledFromPrefs())
    val isBiometricEnabled: StateFlow<Boolean> = _isBiometricEnabled.asStateFlow()
    
    fun setBiometricEnabled(enabled: Boolean) {
        prefs.edit {
            putBoolean(KEY_BIOMETRIC_ENABLED, enabled)
        }
        // The flow changes only through this method, so writes that other code makes to the same
        // prefs are not observed here.
        _isBiometricEnabled.value = enabled
    }
    
    private fun getBiometricEnabledFromPrefs(): Boolean {
        return prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
    }
}
