/*
 * Test helpers: the real application, its repository, and waiting on a view model's StateFlow
 * while the main looper runs.
 */
package com.rennedex.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennedex.app.data.IncomeEntry
import com.rennedex.app.data.IncomeSource
import com.rennedex.app.data.RenneDexDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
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

/** Launches the real MainActivity after a test has seeded what it needs. */
abstract class ScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() = resetApp()

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: T? = null
        scenario.onActivity { result = block(it) }
        return result!!
    }

    fun click(text: String) = compose.onNodeWithText(text).performClick()
    fun clickIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()
    fun shows(text: String, substring: Boolean = false) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    fun gone(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @After fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
        RenneDexDatabase.closeDatabase()
    }
}
