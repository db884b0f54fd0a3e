/*
 * Adapts a per-report key function to the index-based form a lazy list calls.
 */
package com.rennedex.app.ui.screens

import com.rennedex.app.viewmodel.MonthReportData

// Maps an item index to the key of the item at that index
class ReportsItemsKey(
    private val key: (MonthReportData) -> Any,
    private val items: List<MonthReportData>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside 0 until items.size, such as 3 in a three-item list, throws.
        return key(items[index])
    }
}
