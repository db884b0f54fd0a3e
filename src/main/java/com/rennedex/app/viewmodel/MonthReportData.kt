/*
 * One month's total, its index, and its per-source breakdown.
 */
package com.rennedex.app.viewmodel

data class MonthReportData(
    val monthName: String,
    val monthIndex: Int,
    val total: Double,
    val sourceBreakdown: List<SourceBreakdown>
)
