/*
 * A content-type function that returns null for any item.
 */
package com.rennedex.app.ui.screens

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
