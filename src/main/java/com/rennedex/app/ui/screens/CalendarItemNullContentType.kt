/*
 * A content-type function that ignores its item and always returns null.
 */
package com.rennedex.app.ui.screens

// Default content type for grid items: none
object CalendarItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
