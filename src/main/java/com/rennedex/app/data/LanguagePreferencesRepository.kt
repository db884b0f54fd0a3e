/*
 * Exposes the saved language code as a Flow, falling back to "el" when nothing is stored, and
 * writes new codes into the shared language DataStore.
 */
package com.rennedex.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LanguagePreferencesRepository(private val context: Context) {
    
    private val LANGUAGE_KEY = stringPreferencesKey("selected_language")
    
    val selectedLanguage: Flow<String> = context.languageDataStore.data.map { preferences ->
        preferences[LANGUAGE_KEY] ?: "el"
    }
    
    /**
     * Suspends until the edit is committed, after which collectors of selectedLanguage receive the
     * new code.
     */
    suspend fun setLanguage(languageCode: String) {
        context.languageDataStore.edit { preferences ->
            preferences[LANGUAGE_KEY] = languageCode
        }
    }
}
