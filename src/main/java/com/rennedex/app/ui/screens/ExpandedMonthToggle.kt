/*
 * Serves as a click callback: it clears the shared expanded-month index when this month is open,
 * or otherwise sets the index to this month.
 */
package com.rennedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.rennedex.app.viewmodel.MonthReportData

internal class ExpandedMonthToggle(
    private val isExpanded: Boolean,
    private val monthReport: MonthReportData,
    private val expandedMonthIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        expandedMonthIndex.value = if (isExpanded) null else monthReport.monthIndex
    }

}
