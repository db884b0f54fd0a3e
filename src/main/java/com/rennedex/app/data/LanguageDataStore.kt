package com.rennedex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

// Extension property for Context
internal val Context.languageDataStore: DataStore<Preferences> by preferencesDataStore(name = "language_preferences")
