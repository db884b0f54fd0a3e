/*
 * Adapts a per-report content-type function to the index-based form a lazy list calls.
 */
package com.rennedex.app.ui.screens

import com.rennedex.app.viewmodel.MonthReportData

// Maps an item index to the content type of the item at that index
class ReportsItemsContentTypeLambda(
    private val contentType: Function1<MonthReportData, Any?>,
    private val items: List<MonthReportData>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside 0 until items.size, such as 3 in a three-item list, throws here.
        val item = items[index]
        return contentType.invoke(item)
    }
}
