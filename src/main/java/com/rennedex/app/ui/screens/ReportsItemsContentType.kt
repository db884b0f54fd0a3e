/*
 * Adapts a per-report content-type function to the index-based form a lazy list calls.
 */
package com.rennedex.app.ui.screens

import com.rennedex.app.viewmodel.MonthReportData

// Maps an item index to the content type of the item at that index
class ReportsItemsContentType(
    private val contentType: (MonthReportData) -> Any?,
    private val items: List<MonthReportData>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside 0 until items.size, such as 3 in a three-item list, throws here.
        return contentType(items[index])
    }
}
