/*
 * The data jobs through the real repository and view models on Robolectric's SQLite.
 */
package com.rennedex.app

import android.database.sqlite.SQLiteDatabase
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rennedex.app.data.Currency
import com.rennedex.app.data.IncomeSource
import com.rennedex.app.data.RenneDexDatabase
import com.rennedex.app.viewmodel.AddEntryViewModel
import com.rennedex.app.viewmodel.DashboardViewModel
import com.rennedex.app.viewmodel.ReportsViewModel
import com.rennedex.app.viewmodel.SettingsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Calendar

@RunWith(AndroidJUnit4::class)
class DataTest {
    /**
     * Built lazily so the view model is created after setUp has reset the app.
     */
    private val dashboard by lazy { DashboardViewModel(app.repository, app.currencyPrefs, app.languagePrefs) }

    @Before fun setUp() = resetApp()
    /**
     * The shared database is closed after each test, so the next reset starts from a fresh
     * instance.
     */
    @After fun tearDown() = RenneDexDatabase.closeDatabase()

    @Test
    fun entryTypedInRsdIsStoredInEurAndShownInEachCurrency() {
        val work = addSource("Work")
        // RSD is chosen before saving, so AddEntryViewModel treats 2340 as dinars.
        app.currencyPrefs.setCurrency(Currency.RSD)
        AddEntryViewModel(app.repository, app.currencyPrefs).saveEntry(work, 2340.0, "shift")
        // While RSD is selected the dashboard shows the typed 2340, but the stored amount is 2340
        // / 117 = 20.0 EUR.
        assertEquals(2340.0, dashboard.allTimeEarnings.await { it > 0 }, 1e-9)
        assertEquals(20.0, runBlocking { app.repository.allEntriesWithSource.first() }.single().entry.amount, 1e-9)
        app.currencyPrefs.setCurrency(Currency.EUR)
        // await returns only once the predicate holds, so this waits for the EUR figure of 20.0.
        dashboard.allTimeEarnings.await { it == 20.0 }
    }

    @Test
    fun monthTotalsAndBreakdownBySource() {
        val work = addSource("Work", "💼")
        val tips = addSource("Tips")
        addEntry(work, 100.0, thisMonth(1))
        addEntry(tips, 30.0, thisMonth(1))
        addEntry(work, 50.0, thisMonth(2))
        addEntry(tips, 70.0, thisMonth(15, monthsBack = 1))
        addEntry(work, 999.0, thisMonth(15, monthsBack = 2))
        // This month adds 100 + 30 + 50 = 180 and last month has 70; the 999 from two months back
        // counts in neither.
        assertEquals(180.0, dashboard.selectedMonthEarnings.await { it > 0 }, 1e-9)
        assertEquals(70.0, dashboard.previousMonthEarnings.await { it > 0 }, 1e-9)
        val breakdown = dashboard.breakdownBySource.await { it.size == 2 }
        // The breakdown covers only this month, highest first: Work 100 + 50 = 150, then Tips 30.
        assertEquals(listOf("Work" to 150.0, "Tips" to 30.0), breakdown.map { it.sourceName to it.total })
        assertEquals("💼", breakdown[0].iconEmoji)
    }

    @Test
    fun dailyTotalsCoverEveryDayOfTheMonth() {
        val work = addSource("Work")
        addEntry(work, 100.0, thisMonth(2))
        addEntry(work, 25.0, thisMonth(2))
        addEntry(work, 10.0, thisMonth(3))
        val days = dashboard.dailyEarnings.await { days -> days.sumOf { it.total } == 135.0 }
        // There is one item per day of the month, including empty days, with day 1 at index 0. Day
        // 2 is therefore days[1], holding 100 + 25 = 125 from two entries.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), days.size)
        assertEquals((1..days.size).toList(), days.map { it.dayOfMonth })
        assertEquals(125.0, days[1].total, 1e-9)
        assertEquals(2, days[1].entries.size)
        assertEquals(0.0, days[0].total, 1e-9)
    }

    @Test
    fun annualSummaryAndMonthlyBreakdown() {
        val work = addSource("Work")
        val tips = addSource("Tips")
        addEntry(work, 100.0, time(2024, 1, 10))
        addEntry(work, 250.0, time(2024, 3, 5))
        addEntry(tips, 300.0, time(2024, 3, 20))
        addEntry(tips, 5000.0, time(2025, 6, 1))
        val reports = ReportsViewModel(app.repository, app.currencyPrefs, app.languagePrefs)
        // Years are listed newest first.
        assertEquals(listOf(2025, 2024), reports.availableYears.await { it.size == 2 })
        reports.selectYear(2024)
        // The 2024 total is 100 + 250 + 300 = 650. The average is 650 / 2 = 325, over the two
        // months that have entries rather than over 12. March is the best month with 250 + 300 =
        // 550, and Work the best source with 100 + 250 = 350, ahead of Tips at 300.
        val summary = reports.annualSummary.await { it?.totalEarnings == 650.0 }!!
        assertEquals(325.0, summary.monthlyAverage, 1e-9)
        assertEquals("March" to 550.0, summary.bestMonthName to summary.bestMonthAmount)
        assertEquals("Work" to 350.0, summary.bestSourceName to summary.bestSourceAmount)
        // Months are indexed from 0, so March is index 2. All 12 months are present, and February,
        // at index 1, has a total of 0.
        val months = reports.monthlyBreakdown.await { it.getOrNull(2)?.total == 550.0 }
        assertEquals(12, months.size)
        // Within a month, sources are ordered by total, highest first.
        assertEquals(listOf("Tips" to 300.0, "Work" to 250.0), months[2].sourceBreakdown.map { it.sourceName to it.total })
        assertEquals(0.0, months[1].total, 1e-9)
        // A year without entries produces a null summary.
        reports.selectYear(2023)
        reports.annualSummary.await { it == null }
    }

    @Test
    fun deletingASourceDeletesItsEntries() {
        val work = addSource("Work")
        val tips = addSource("Tips")
        addEntry(work, 100.0, thisMonth(1))
        addEntry(tips, 30.0, thisMonth(1))
        // Inserting a source again under its id updates it; its entries stay
        runBlocking { app.repository.insertSource(IncomeSource(id = tips, name = "Tips")) }
        val settings = SettingsViewModel(app.repository, app.securityPrefs)
        // Deleting Work also removes its 100, leaving only the 30 from Tips.
        settings.deleteSource(settings.sources.await { it.size == 2 }.first { it.name == "Work" })
        assertEquals(30.0, dashboard.allTimeEarnings.await { it == 30.0 }, 1e-9)
        assertEquals(listOf("Tips"), settings.sources.await { it.size == 1 }.map { it.name })
    }

    @Test
    fun clearAllDataEmptiesSourcesAndEntries() {
        addEntry(addSource("Work"), 100.0, thisMonth(1))
        val settings = SettingsViewModel(app.repository, app.securityPrefs)
        settings.sources.await { it.isNotEmpty() }
        settings.clearAllData()
        settings.sources.await { it.isEmpty() }
        assertEquals(emptyList<Any>(), runBlocking { app.repository.allEntriesWithSource.first() })
    }

    @Test
    fun versionTwoDatabaseMigratesKeepingItsData() {
        // A database is built by hand under the file name the app opens, with tables that have no
        // orderIndex column, and is stamped as version 2.
        val file = app.getDatabasePath("rennedex_database_v3").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `income_sources` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `color` INTEGER, `iconEmoji` TEXT, `logoUri` TEXT)")
            db.execSQL("CREATE TABLE `income_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sourceId` INTEGER NOT NULL, `amount` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `note` TEXT, FOREIGN KEY(`sourceId`) REFERENCES `income_sources`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            db.execSQL("CREATE INDEX `index_income_entries_sourceId` ON `income_entries` (`sourceId`)")
            db.execSQL("INSERT INTO income_sources (id, name) VALUES (?, ?)", arrayOf<Any>(7, "Old job"))
            db.execSQL("INSERT INTO income_entries (sourceId, amount, timestamp) VALUES (?, ?, ?)", arrayOf<Any>(7, 42.5, time(2024, 5, 1)))
            db.version = 2
        }
        // The first repository access opens and migrates that file. The old source keeps its name
        // and entry and gets an orderIndex of 0.
        val source = runBlocking { app.repository.allSources.first() }.single()
        assertEquals("Old job" to 0, source.name to source.orderIndex)
        assertEquals(42.5, runBlocking { app.repository.allEntriesWithSource.first() }.single().entry.amount, 1e-9)
    }
}
