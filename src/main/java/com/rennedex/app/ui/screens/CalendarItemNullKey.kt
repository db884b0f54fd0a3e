/*
 * A key function that ignores its item and always returns null.
 */
package com.rennedex.app.ui.screens

// Default content type for grid items: none
object CalendarItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
