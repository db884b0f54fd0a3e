/*
 * Turns stored income entries into ready-to-display dashboard figures: the selected month's total,
 * the previous month's total, the all-time total, per-source breakdowns, a twelve-month chart and
 * per-day amounts. A selected month, held as a Calendar at the start of a month, drives repository
 * queries over that month's time range. Most derived values are then combined with the chosen
 * currency, so sums kept in base amounts are converted once for display. Each shared value uses
 * stateIn with a 5-second WhileSubscribed timeout and a zero or empty starting value. Writes go
 * the other way: display amounts are converted back to base amounts before being stored.
 */
package com.rennedex.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rennedex.app.data.Currency
import com.rennedex.app.data.CurrencyPreferencesRepository
import com.rennedex.app.data.IncomeEntry
import com.rennedex.app.data.IncomeEntryWithSource
import com.rennedex.app.data.IncomeRepository
import com.rennedex.app.data.IncomeSource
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
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val repository: IncomeRepository,
    private val currencyPrefs: CurrencyPreferencesRepository,
    private val languagePrefs: LanguagePreferencesRepository
) : ViewModel() {

    // --- Preferences ---
    val selectedLanguage: Flow<String> = languagePrefs.selectedLanguage
    val selectedCurrency: StateFlow<Currency> = currencyPrefs.selectedCurrency

    // --- Month Selection ---
    private val _selectedMonth = MutableStateFlow(getStartOfCurrentMonth())
    /**
     * Month navigation never mutates the held Calendar in place. It assigns a fresh clone instead,
     * because a StateFlow only emits when a new, unequal value is assigned.
     */
    val selectedMonth: StateFlow<Calendar> = _selectedMonth.asStateFlow()

    // --- Dynamic Month Data ---
    val selectedMonthEntries: Flow<List<IncomeEntryWithSource>> = _selectedMonth.flatMapLatest { calendar ->
        val start = calendar.timeInMillis
        // The range runs from 00:00:00.000 on day 1 to 23:59:59.999 on the month's last day, for
        // example the 29th for February 2024.
        val end = getEndOfMonth(calendar).timeInMillis
        // flatMapLatest drops the previous month's query when the month changes, so rows from the
        // old month stop arriving.
        repository.getEntriesWithSourceBetween(start, end)
    }

    val selectedMonthEarnings: StateFlow<Double> = selectedMonthEntries.combine(selectedCurrency) { entries, currency ->
        val baseTotal = entries.sumOf { it.entry.amount }
        // Amounts are summed in base units and converted only once, not entry by entry.
        currencyPrefs.convertToDisplayAmount(baseTotal, currency)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    val previousMonthEarnings: StateFlow<Double> = _selectedMonth.flatMapLatest { calendar ->
        val prevMonthCal = calendar.clone() as Calendar
        prevMonthCal.add(Calendar.MONTH, -1)
        val start = prevMonthCal.timeInMillis
        val end = getEndOfMonth(prevMonthCal).timeInMillis
        // This total can be null, which the next step treats as 0.0.
        repository.getTotalEarningsBetween(start, end)
    }.combine(selectedCurrency) { total, currency ->
        currencyPrefs.convertToDisplayAmount(total ?: 0.0, currency)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * A null all-time total is shown as 0.0.
     */
    val allTimeEarnings: StateFlow<Double> = repository.totalEarnings.combine(selectedCurrency) { total, currency ->
        currencyPrefs.convertToDisplayAmount(total ?: 0.0, currency)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * Entries are grouped by their source object, so all entries without a source fall into one
     * "Unknown" group. Groups are ordered from the largest converted total down.
     */
    val breakdownBySource: StateFlow<List<SourceBreakdown>> = selectedMonthEntries.combine(selectedCurrency) { entries, currency ->
        entries.groupBy { it.source }
            .map { (source, sourceEntries) ->
                val baseTotal = sourceEntries.sumOf { it.entry.amount }
                SourceBreakdown(
                    sourceName = source?.name ?: "Unknown",
                    color = source?.color,
                    iconEmoji = source?.iconEmoji,
                    logoUri = source?.logoUri,
                    total = currencyPrefs.convertToDisplayAmount(baseTotal, currency)
                )
            }
            .sortedByDescending { it.total }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Uses the same grouping and ordering as breakdownBySource, but over every entry rather than
     * the selected month.
     */
    val allTimeBreakdownBySource: StateFlow<List<SourceBreakdown>> = repository.allEntriesWithSource.combine(selectedCurrency) { entries, currency ->
        entries.groupBy { it.source }
            .map { (source, sourceEntries) ->
                val baseTotal = sourceEntries.sumOf { it.entry.amount }
                SourceBreakdown(
                    sourceName = source?.name ?: "Unknown",
                    color = source?.color,
                    iconEmoji = source?.iconEmoji,
                    logoUri = source?.logoUri,
                    total = currencyPrefs.convertToDisplayAmount(baseTotal, currency)
                )
            }
            .sortedByDescending { it.total }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Yields twelve MonthData items, January through December of the current calendar year,
     * whatever month is selected.
     */
    val thisYearMonthlyEarnings: StateFlow<List<MonthData>> = combine(
        repository.allEntriesWithSource, 
        selectedCurrency,
        selectedLanguage
    ) { entries, currency, language ->
        val result = mutableListOf<MonthData>()
        // Any language value other than "en" formats month names with the Greek locale.
        val locale = if (language == "en") Locale.US else Locale("el", "GR")
        val sdf = SimpleDateFormat("MMM", locale)
        
        // The year comes from the clock each time the combine runs, not from the selected month.
        val currentCal = Calendar.getInstance()
        val currentYear = currentCal.get(Calendar.YEAR)

        for (m in 0 until 12) {
            val monthCal = Calendar.getInstance()
            // Day 1 is set before the month so that, on the 31st, setting February does not roll
            // the date over into March.
            monthCal.set(Calendar.DAY_OF_MONTH, 1)
            monthCal.set(Calendar.YEAR, currentYear)
            monthCal.set(Calendar.MONTH, m)
            
            val monthTotalBase = entries
                .filter { 
                    // Every entry's timestamp is re-read once per month, giving twelve passes over
                    // all entries, using the device's default time zone.
                    val entryCal = Calendar.getInstance().apply { timeInMillis = it.entry.timestamp }
                    entryCal.get(Calendar.YEAR) == currentYear && 
                    entryCal.get(Calendar.MONTH) == m
                }
                .sumOf { it.entry.amount }
                
            val monthTotal = currencyPrefs.convertToDisplayAmount(monthTotalBase, currency)
            
            var name = sdf.format(monthCal.time)
            if (name.isNotEmpty()) {
                // Only the first letter is capitalized, for example "jan" becomes "Jan".
                name = name[0].toString().uppercase(Locale.ROOT) + name.substring(1)
            }
            
            result.add(MonthData(name, monthTotal))
        }
        result
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val dailyEarnings: StateFlow<List<DailyData>> = selectedMonthEntries.combine(selectedCurrency) { entries, currency ->
        val entriesByDay = entries.groupBy { entry ->
            val cal = Calendar.getInstance()
            cal.timeInMillis = entry.entry.timestamp
            // Entries are keyed by day of month in the device's default time zone.
            cal.get(Calendar.DAY_OF_MONTH)
        }

        // The number of days is read from the current selected month when the combine runs. A
        // 30-day month yields days 1..30. Days without entries get a zero amount and an empty
        // list, while entries stay in base units.
        val daysInMonth = getEndOfMonth(_selectedMonth.value).get(Calendar.DAY_OF_MONTH)
        (1..daysInMonth).map { day ->
            val dayEntries = entriesByDay[day] ?: emptyList()
            val baseTotal = dayEntries.sumOf { it.entry.amount }
            DailyData(
                dayOfMonth = day,
                total = currencyPrefs.convertToDisplayAmount(baseTotal, currency),
                entries = dayEntries
            )
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Sources are passed through without any currency conversion.
     */
    val allSources: StateFlow<List<IncomeSource>> = repository.allSources
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    // --- Month Navigation ---
    fun nextMonth() {
        // The selected value always sits on day 1 at midnight, so adding a month never clamps the
        // day.
        val next = _selectedMonth.value.clone() as Calendar
        next.add(Calendar.MONTH, 1)
        _selectedMonth.value = next
    }

    fun previousMonth() {
        val prev = _selectedMonth.value.clone() as Calendar
        prev.add(Calendar.MONTH, -1)
        _selectedMonth.value = prev
    }

    // --- Helper Functions ---
    private fun getStartOfCurrentMonth(): Calendar {
        // Uses the device's default time zone and locale. Its result is the starting selected
        // month.
        return Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    /**
     * Only the day and time fields are set, so the year and month of the argument are kept.
     * getActualMaximum gives 28 to 31 depending on the month.
     */
    private fun getEndOfMonth(startOfMonth: Calendar): Calendar {
        return (startOfMonth.clone() as Calendar).apply {
            set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }
    }

    // --- Actions ---
    fun insertEntry(sourceId: Long, displayAmount: Double, note: String?, timestamp: Long) {
        viewModelScope.launch {
            // The currency is read when the coroutine runs. The typed amount is converted back to
            // base units before being stored.
            val baseAmount = currencyPrefs.convertFromInputAmount(displayAmount, selectedCurrency.value)
            repository.insertEntry(
                IncomeEntry(
                    sourceId = sourceId,
                    amount = baseAmount,
                    timestamp = timestamp,
                    note = note
                )
            )
        }
    }

    fun deleteEntry(entry: IncomeEntry) {
        viewModelScope.launch {
            // The entry is deleted exactly as given, with no conversion.
            repository.deleteEntry(entry)
        }
    }

    fun updateEntry(entry: IncomeEntry, displayAmount: Double, note: String?) {
        viewModelScope.launch {
            val baseAmount = currencyPrefs.convertFromInputAmount(displayAmount, selectedCurrency.value)
            repository.updateEntry(
                entry.copy(
                    amount = baseAmount,
                    note = note
                )
            )
        }
    }
}
