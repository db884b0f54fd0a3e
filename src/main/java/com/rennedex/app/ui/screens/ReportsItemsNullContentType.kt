/*
 * Gives every lazy-list item the same null content type, whatever report it gets.
 */
package com.rennedex.app.ui.screens

import com.rennedex.app.viewmodel.MonthReportData

// Default content type for list items: none
object ReportsItemsNullContentType : (MonthReportData) -> Nothing? {
    override fun invoke(item: MonthReportData): Nothing? = null
}
