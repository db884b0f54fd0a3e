/*
 * Exposes the income-source list and the biometric flag as observable state, and forwards source
 * add, edit and delete requests and the full data wipe to the repository. Source and wipe
 * operations are launched in viewModelScope, so they may still be running after the call returns,
 * and their results appear only when the sources flow emits again. The biometric toggle calls the
 * preferences repository directly rather than launching a coroutine.
 */
package com.rennedex.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rennedex.app.data.IncomeRepository
import com.rennedex.app.data.IncomeSource
import com.rennedex.app.data.SecurityPreferencesRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// --- Settings ViewModel ---

class SettingsViewModel(
    private val repository: IncomeRepository,
    private val securityPrefs: SecurityPreferencesRepository
) : ViewModel() {

    /**
     * Starts as an empty list until the repository emits; collection stops 5 seconds after the
     * last subscriber leaves, which bridges brief gaps such as a configuration change.
     */
    val sources: StateFlow<List<IncomeSource>> = repository.allSources
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Already a StateFlow, so it is passed through without stateIn.
     */
    val isBiometricEnabled: StateFlow<Boolean> = securityPrefs.isBiometricEnabled

    fun setBiometricEnabled(enabled: Boolean) {
        securityPrefs.setBiometricEnabled(enabled)
    }

    /**
     * logoUri defaults to null so callers without a logo can omit it.
     */
    fun addSource(name: String, color: Long?, iconEmoji: String?, logoUri: String? = null) {
        viewModelScope.launch {
            repository.insertSource(
                IncomeSource(
                    name = name,
                    color = color,
                    iconEmoji = iconEmoji,
                    logoUri = logoUri
                )
            )
        }
    }

    fun deleteSource(source: IncomeSource) {
        viewModelScope.launch {
            repository.deleteSource(source)
        }
    }

    /**
     * Copies the given source with four fields replaced, so any other fields keep their current
     * values.
     */
    fun updateSource(source: IncomeSource, name: String, color: Long?, iconEmoji: String?, logoUri: String?) {
        viewModelScope.launch {
            repository.updateSource(source.copy(name = name, color = color, iconEmoji = iconEmoji, logoUri = logoUri))
        }
    }

    /**
     * The wipe runs asynchronously, like the other writes here.
     */
    fun clearAllData() {
        viewModelScope.launch {
            repository.clearAllData()
        }
    }
}
