package com.rennedex.app.viewmodel

import com.rennedex.app.data.IncomeEntryWithSource

/**
 * 📊 DailyData: Δεδομένα για ένα συγκεκριμένο κουτάκι (ημέρα) στο μηνιαίο γράφημα.
 * Το πεδίο 'entries' μας αφήνει να δούμε ΠΟΙΕΣ ψηφίδες έκαναν το εισόδημα.
 */
data class DailyData(
    val dayOfMonth: Int,                        // π.χ. 13 (για να το βάλουμε στο label)
    val total: Double,                          // π.χ. 1500.0 (το συνολικό από τα entries)
    val entries: List<IncomeEntryWithSource>     // 📥 Η λίστα με τα επιμέρους έσοδα
)
