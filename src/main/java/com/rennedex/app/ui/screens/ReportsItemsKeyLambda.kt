/*
 * Adapts a per-report key function to the index-based form a lazy list calls.
 */
package com.rennedex.app.ui.screens

import com.rennedex.app.viewmodel.MonthReportData

// Maps an item index to the key of the item at that index
class ReportsItemsKeyLambda(
    private val key: Function1<MonthReportData, Any?>,
    private val items: List<MonthReportData>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside 0 until items.size, such as 3 in a three-item list, throws.
        val item = items[index]
        return key.invoke(item)
    }
}
