/*
 * Test helpers: the real application, its repository, and waiting on a view model's StateFlow
 * while the main looper runs.
 */
package com.rennedex.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.rennedex.app.data.IncomeEntry
import com.rennedex.app.data.IncomeSource
import com.rennedex.app.data.RenneDexDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

val app: RenneDexApplication get() = ApplicationProvider.getApplicationContext()

fun resetApp(language: String = "en") {
    RenneDexDatabase.closeDatabase()
    runBlocking { app.languagePrefs.setLanguage(language) }
}

fun addSource(name: String, emoji: String? = null): Long = runBlocking {
    app.repository.insertSource(IncomeSource(name = name, iconEmoji = emoji))
}

fun addEntry(sourceId: Long, amount: Double, timestamp: Long, note: String? = null) = runBlocking {
    app.repository.insertEntry(IncomeEntry(sourceId = sourceId, amount = amount, timestamp = timestamp, note = note))
}

fun time(year: Int, month: Int, day: Int): Long =
    Calendar.getInstance().apply { clear(); set(year, month - 1, day, 12, 0) }.timeInMillis

fun <T> StateFlow<T>.await(until: (T) -> Boolean): T {
    val job = CoroutineScope(Dispatchers.Unconfined).launch { collect {} }
    try {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until(value)) return value
            Thread.sleep(20)
        }
        throw AssertionError("never reached, last value: $value")
    } finally {
        job.cancel()
    }
}
