/*
 * Turns the stored income entries into yearly report data for the reports screen. The repository's
 * entries are shared as one StateFlow, then filtered to the selected year, and that filtered list
 * feeds three outputs: an annual summary, a twelve-month breakdown and a per-source breakdown for
 * the year. Amounts are summed in base units and only converted with convertToDisplayAmount once
 * summed, so a change of currency or language rebuilds every figure. Each exposed flow uses
 * WhileSubscribed(5000), so upstream work stops five seconds after the last collector leaves.
 * selectYear is the only way to change the year.
 */
package com.rennedex.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rennedex.app.data.Currency
import com.rennedex.app.data.CurrencyPreferencesRepository
import com.rennedex.app.data.IncomeRepository
import com.rennedex.app.data.LanguagePreferencesRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class ReportsViewModel(
    private val repository: IncomeRepository,
    private val currencyPrefs: CurrencyPreferencesRepository,
    private val languagePrefs: LanguagePreferencesRepository
) : ViewModel() {

    val selectedLanguage: Flow<String> = languagePrefs.selectedLanguage
    val selectedCurrency: StateFlow<Currency> = currencyPrefs.selectedCurrency

    /**
     * Starts at the current calendar year when the ViewModel is created, not at a year taken from
     * the data, so annualSummary can be null at first.
     */
    private val _selectedYear = MutableStateFlow(Calendar.getInstance().get(Calendar.YEAR))
    val selectedYear = _selectedYear.asStateFlow()

    val allEntries = repository.allEntriesWithSource
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Years come from entry timestamps in the device's default time zone, newest first; entries
     * stamped in 2023, 2024 and 2024 give [2024, 2023]. An empty list still yields the current
     * year, so the list is never empty.
     */
    val availableYears = allEntries.map { list ->
        if (list.isEmpty()) listOf(Calendar.getInstance().get(Calendar.YEAR))
        else list.map { it.entry.timestamp.let { ts -> Calendar.getInstance().apply { timeInMillis = ts }.get(Calendar.YEAR) } }
            .distinct()
            .sortedDescending()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), listOf(Calendar.getInstance().get(Calendar.YEAR)))

    /**
     * This flow is not shared with stateIn, so each of the three combines below collects it on its
     * own and runs the filter separately.
     */
    private val yearEntries = combine(allEntries, _selectedYear) { entries, year ->
        entries.filter { item ->
            val cal = Calendar.getInstance().apply { timeInMillis = item.entry.timestamp }
            cal.get(Calendar.YEAR) == year
        }
    }

    /**
     * Emits null when the selected year has no entries, so the screen can tell "no data" apart
     * from a zero total.
     */
    val annualSummary = combine(yearEntries, selectedCurrency, selectedLanguage) { entries, currency, language ->
        if (entries.isEmpty()) null
        else {
            val baseTotal = entries.sumOf { it.entry.amount }
            val total = currencyPrefs.convertToDisplayAmount(baseTotal, currency)
            
            // Find best month
            val monthGroups = entries.groupBy { Calendar.getInstance().apply { timeInMillis = it.entry.timestamp }.get(Calendar.MONTH) }
            // On a tie, maxByOrNull keeps the first group it meets, and groupBy keeps the order of
            // first appearance, so the month whose entry comes first in the list wins.
            val bestMonthEntry = monthGroups.mapValues { it.value.sumOf { e -> e.entry.amount } }.maxByOrNull { it.value }
            
            // These fallbacks are not reached here, because this branch only runs when entries is
            // not empty.
            val bestMonthIndex = bestMonthEntry?.key ?: 0
            val bestMonthBase = bestMonthEntry?.value ?: 0.0
            val bestMonth = currencyPrefs.convertToDisplayAmount(bestMonthBase, currency)

            // Day 1 keeps short months from rolling over into the next one
            val monthName = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.MONTH, bestMonthIndex) }
                .let { 
                    // "en" selects US English month names and any other language value selects
                    // Greek; the first letter is then capitalised.
                    SimpleDateFormat("MMMM", if (language == "en") Locale.US else Locale("el", "GR")).format(it.time)
                        .replaceFirstChar { it.uppercase() }
                }

            // Find best source
            val sourceGroups = entries.groupBy { it.source }
            val bestSourceEntry = sourceGroups.mapValues { it.value.sumOf { e -> e.entry.amount } }.maxByOrNull { it.value }
            // Entries without a source share the null key, so they can win as a group and show as
            // "Unknown".
            val bestSource = bestSourceEntry?.key?.name ?: "Unknown"
            val bestSourceBase = bestSourceEntry?.value ?: 0.0
            val bestSourceTotal = currencyPrefs.convertToDisplayAmount(bestSourceBase, currency)

            // Avg monthly: count months with at least one entry
            val activeMonths = monthGroups.keys.size.coerceAtLeast(1)
            // Divides by the months that have entries, not by 12; a total of 1200 spread over
            // three months gives 400.
            val avgMonthly = total / activeMonths

            AnnualSummary(
                totalEarnings = total,
                monthlyAverage = avgMonthly,
                bestMonthName = monthName,
                bestMonthAmount = bestMonth,
                bestSourceName = bestSource,
                bestSourceAmount = bestSourceTotal
            )
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Always emits twelve rows, with index 0 for January. A month without entries gets the
     * converted value of 0.0 and an empty source list.
     */
    val monthlyBreakdown = combine(yearEntries, selectedCurrency, selectedLanguage) { entries, currency, language ->
        val monthGroups = entries.groupBy { Calendar.getInstance().apply { timeInMillis = it.entry.timestamp }.get(Calendar.MONTH) }
        
        (0..11).map { monthIndex ->
            val monthEntries = monthGroups[monthIndex] ?: emptyList()
            val baseTotal = monthEntries.sumOf { it.entry.amount }
            val total = currencyPrefs.convertToDisplayAmount(baseTotal, currency)
            
            val sourceGroups = monthEntries.groupBy { it.source }
            // Sources are ordered by their converted totals, from largest to smallest.
            val breakdowns = sourceGroups.map { (source, items) ->
                val sourceBase = items.sumOf { it.entry.amount }
                SourceBreakdown(
                    sourceName = source?.name ?: "Unknown",
                    color = source?.color,
                    iconEmoji = source?.iconEmoji,
                    logoUri = source?.logoUri,
                    total = currencyPrefs.convertToDisplayAmount(sourceBase, currency)
                )
            }.sortedByDescending { it.total }

            // Day 1 keeps short months from rolling over into the next one
            val monthName = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.MONTH, monthIndex) }
                .let { 
                    SimpleDateFormat("MMMM", if (language == "en") Locale.US else Locale("el", "GR")).format(it.time)
                        .replaceFirstChar { it.uppercase(Locale.ROOT) }
                }

            MonthReportData(monthName, monthIndex, total, breakdowns)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Gives the same per-source grouping over the whole year and an empty list when the year has
     * no entries. It does not depend on language, so a language change leaves it untouched.
     */
    val yearlySourceBreakdown = combine(yearEntries, selectedCurrency) { entries, currency ->
        val sourceGroups = entries.groupBy { it.source }
        sourceGroups.map { (source, items) ->
            val baseTotal = items.sumOf { it.entry.amount }
            SourceBreakdown(
                sourceName = source?.name ?: "Unknown",
                color = source?.color,
                iconEmoji = source?.iconEmoji,
                logoUri = source?.logoUri,
                total = currencyPrefs.convertToDisplayAmount(baseTotal, currency)
            )
        }.sortedByDescending { it.total }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Any value is accepted, even one missing from availableYears. The new year flows through
     * yearEntries into all three outputs.
     */
    fun selectYear(year: Int) {
        _selectedYear.value = year
    }
}
