/*
 * Test helpers: the real application, its repository, and waiting on a view model's StateFlow
 * while the main looper runs.
 */
package com.rennedex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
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
import org.robolectric.shadows.ShadowTrace
import org.robolectric.util.ReflectionHelpers
import java.util.Calendar

/**
 * The application as its own class, so tests can reach its repository and language preferences.
 */
val app: RenneDexApplication get() = ApplicationProvider.getApplicationContext()

/**
 * Closes the database and sets the language, English unless told otherwise; ScreenTest calls it
 * before each test.
 */
fun resetApp(language: String = "en") {
    RenneDexDatabase.closeDatabase()
    runBlocking { app.languagePrefs.setLanguage(language) }
}

/**
 * Returns the new source's id, which addEntry takes as sourceId.
 */
fun addSource(name: String, emoji: String? = null): Long = runBlocking {
    app.repository.insertSource(IncomeSource(name = name, iconEmoji = emoji))
}

fun addEntry(sourceId: Long, amount: Double, timestamp: Long, note: String? = null) = runBlocking {
    app.repository.insertEntry(IncomeEntry(sourceId = sourceId, amount = amount, timestamp = timestamp, note = note))
}

/**
 * Moves back the month, then sets the day and the hour to 12; minutes and seconds stay as they are
 * now. Example: thisMonth(15, monthsBack = 1) is the 15th of last month at about noon.
 */
fun thisMonth(day: Int, monthsBack: Int = 0): Long = Calendar.getInstance().apply {
    add(Calendar.MONTH, -monthsBack); set(Calendar.DAY_OF_MONTH, day); set(Calendar.HOUR_OF_DAY, 12)
}.timeInMillis

/**
 * clear() zeroes every field, so the result is exactly 12:00 local time; Calendar months start at
 * 0, hence month - 1. Example: time(2025, 1, 10) is 10 January 2025, 12:00.
 */
fun time(year: Int, month: Int, day: Int): Long =
    Calendar.getInstance().apply { clear(); set(year, month - 1, day, 12, 0) }.timeInMillis

fun <T> StateFlow<T>.await(until: (T) -> Boolean): T {
    // An unconfined collector keeps a subscriber on the flow for the whole wait.
    val job = CoroutineScope(Dispatchers.Unconfined).launch { collect {} }
    try {
        // Up to 300 rounds of running the main looper's pending work and then sleeping 20 ms,
        // about 6 s in all.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until(value)) return value
            Thread.sleep(20)
        }
        throw AssertionError("never reached, last value: $value")
    } finally {
        // The collector is cancelled whether the wait succeeds or throws.
        job.cancel()
    }
}

/** Launches the real MainActivity after a test has seeded what it needs. */
abstract class ScreenTest {
    /**
     * An empty rule: the activity comes from ActivityScenario in launch, not from the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set only by launch; tearDown checks it before closing.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        // Compose opens a trace section for each semantics query, and Robolectric keeps them all
        ReflectionHelpers.setStaticField(ShadowTrace::class.java, "tags", 0L)
        // Each test starts from a closed database and English.
        resetApp()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Lets start-up settle while the clock still advances by itself.
        compose.waitForIdle()
        // A focused text field in a dialog blinks its cursor forever, so time advances by hand
        compose.mainClock.autoAdvance = false
    }

    /** Plays the activity that the app started for a result (picker, sign-in) answering OK with [data]. */
    fun answerStartedActivity(data: Intent) = scenario.onActivity {
        // Takes the intent that was started for a result and delivers RESULT_OK with data back to
        // the same activity.
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /** Advances the main clock by hand until [condition] holds. */
    fun advanceUntil(condition: () -> Boolean) = compose.waitUntil(5000) { compose.mainClock.advanceTimeBy(50); condition() }
    fun waitFor(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Each round advances the clock 50 ms; compose.waitUntil gives up after 5000 ms.
        advanceUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher).onFirst()
    }
    /**
     * Requiring a click action skips plain text with the same words.
     */
    fun click(text: String) = waitFor(hasText(text) and hasClickAction()).performClick()
    fun clickIcon(description: String) = waitFor(hasContentDescription(description)).performClick()
    fun shows(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))
    fun scrollTo(text: String, substring: Boolean = false) {
        // Scrolling runs with the clock advancing on its own, and then hand control returns. Only
        // the first scrollable node is searched.
        compose.mainClock.autoAdvance = true
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring))
        compose.mainClock.autoAdvance = false
    }
    fun gone(text: String) = advanceUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @After fun tearDown() {
        // A test that never called launch has no scenario to close.
        if (::scenario.isInitialized) scenario.close()
        RenneDexDatabase.closeDatabase()
    }
}
