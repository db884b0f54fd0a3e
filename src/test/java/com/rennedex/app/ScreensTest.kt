/*
 * The screen jobs through the real MainActivity: add entry, calendar, history, reports, sources.
 */
package com.rennedex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.File

/**
 * Runs under Robolectric on a screen 1000dp tall. Each test seeds its data through the repository
 * before launch, then drives the real screens.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class ScreensTest : ScreenTest() {
    // The last match: a dialog's field comes after the same field on the screen beneath it
    private fun type(label: String, text: String) = waitFor(hasText(label)).let { compose.onAllNodes(hasText(label)).onLast().performTextReplacement(text) }
    /**
     * Amounts as stored, read once from the repository flow, so the checks don't depend on what
     * the screen shows.
     */
    private fun storedAmounts() = runBlocking { app.repository.allEntriesWithSource.first() }.map { it.entry.amount }

    @Test
    fun addedEntryShowsOnTheDashboard() {
        addSource("Work", "💼")
        launch()
        clickIcon("Add Income")
        click("💼 Work")
        // A decimal comma: 25,5 must be stored as 25.5 and shown as 25,50 €.
        type("Amount (€)", "25,5")
        click("Save")
        shows("25,50 €")
        assertEquals(listOf(25.5), storedAmounts())
    }

    @Test
    fun dashboardMonthSelectorSwitchesTheMonthTotal() {
        val work = addSource("Work")
        // 50 goes to the previous month and 20 to this one: 70,00 € is their sum and 20,00 € is
        // this month's total.
        addEntry(work, 50.0, thisMonth(15, monthsBack = 1))
        addEntry(work, 20.0, thisMonth(1))
        launch()
        shows("70,00 €")
        shows("20,00 €")
        clickIcon("Previous Month")
        shows("50,00 €")
        // After stepping back a month, no 20,00 € may remain anywhere on the screen.
        gone("20,00 €")
        clickIcon("Next Month")
        shows("20,00 €")
    }

    @Test
    fun addEntryDoesNotSaveWithoutSourceOrNumber() {
        addSource("Work", "💼")
        launch()
        clickIcon("Add Income")
        // Save with an amount but no source chosen.
        type("Amount (€)", "12")
        click("Save")
        click("💼 Work")
        // Then a source with an amount that isn't a number, then an empty amount.
        type("Amount (€)", "abc")
        click("Save")
        type("Amount (€)", "")
        click("Save")
        // Cancel still showing means the dialog never closed; nothing was stored.
        shows("Cancel")
        assertEquals(emptyList<Double>(), storedAmounts())
    }

    @Test
    fun calendarDayPickAddEditDelete() {
        addEntry(addSource("Work", "💼"), 40.0, thisMonth(10), "morning")
        launch()
        click("Calendar")
        click("10")
        // The day's total line holds 40,00 € from the seeded entry.
        scrollTo(": 40,00 €", substring = true)
        click("Add Income")
        click("💼 Work")
        type("Amount (€)", "15")
        click("Save")
        // 40 + 15 = 55 for day 10.
        shows(": 55,00 €", substring = true)
        scrollTo("15,00 €")
        click("15,00 €")
        type("Amount", "20")
        type("Note", "evening")
        click("Save")
        // After the 15 is edited to 20: 40 + 20 = 60.
        shows(": 60,00 €", substring = true)
        scrollTo("evening")
        clickIcon("Delete")
        // Only the evening entry is deleted; the morning one must remain.
        advanceUntil { storedAmounts().size == 1 }
    }

    @Test
    fun historyEditAndDelete() {
        addEntry(addSource("Work", "💼"), 40.0, thisMonth(1), "shift")
        launch()
        click("History")
        shows("shift")
        clickIcon("Edit")
        shows("Edit: Work")
        type("Amount", "45")
        click("Save")
        shows("45,00 €")
        clickIcon("Delete")
        shows("No entries yet")
        assertEquals(emptyList<Double>(), storedAmounts())
    }

    @Test
    fun reportsYearSummaryAndExpandedMonth() {
        val work = addSource("Work")
        val tips = addSource("Tips", "🪙")
        addEntry(work, 100.0, time(2024, 1, 10))
        addEntry(work, 250.0, time(2024, 3, 5))
        addEntry(tips, 300.0, time(2024, 3, 20))
        addEntry(tips, 5000.0, time(2025, 6, 1))
        launch()
        click("Annual Reports")
        click("2024")
        // 2024 only: 100 + 250 + 300 = 650; the 2025 entry stays out.
        shows("Total Earnings: 650,00 €")
        // March holds 250 + 300 = 550, more than January's 100.
        shows("Best Month: March (550,00 €)")
        // Work has 100 + 250 = 350 and Tips has 300.
        shows("Best Source: Work (350,00 €)")
        scrollTo("March")
        click("March")
        scrollTo("300,00 €")
        // The expanded March shows the Tips entry with its emoji.
        shows("🪙")
        scrollTo("2025")
        click("2025")
        // 5000 is shown with a dot as the thousands separator.
        shows("Total Earnings: 5.000,00 €")
    }

    @Test
    fun sourceAddWithEmojiColourAndLogoEditDelete() {
        // The three bytes 1, 2, 3 encode to AQID in base64, which the stored logo URI must end
        // with.
        val logo = File(app.filesDir, "logo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        launch()
        click("Sources")
        type("Source Name", "Taxi")
        type("Emoji (Optional)", "🚕")
        // The colour swatch is found by its hex description and is stored with full alpha as
        // 0xFF81C784.
        clickIcon("#81C784")
        click("Logo")
        // Plays the picker's answer with the file's URI.
        answerStartedActivity(Intent().setData(Uri.fromFile(logo)))
        shows("Logo ✓")
        click("Add Source")
        scrollTo("Taxi")
        val source = runBlocking { app.repository.allSources.first() }.single()
        assertEquals(
            listOf("Taxi", "🚕", 0xFF81C784, "data:image/png;base64,AQID"),
            listOf(source.name, source.iconEmoji, source.color, source.logoUri)
        )
        click("Taxi")
        type("Source Name", "Cab")
        click("Save")
        scrollTo("Cab")
        // The delete icon's description names the source.
        clickIcon("Delete Cab")
        gone("Cab")
        assertEquals(emptyList<Any>(), runBlocking { app.repository.allSources.first() })
    }

    @Test
    fun clearAllDataAfterConfirm() {
        addEntry(addSource("Work"), 40.0, thisMonth(1))
        launch()
        click("Sources")
        scrollTo("Clear All Data")
        click("Clear All Data")
        shows("Are you sure you want to clear all data?")
        click("Confirm")
        gone("Work")
        // Clearing removes the entries along with the sources.
        assertEquals(emptyList<Double>(), storedAmounts())
    }
}
