/*
 * Turns a per-item key function into a per-index one by reading items at each index.
 */
package com.rennedex.app.ui.screens

class CalendarItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
