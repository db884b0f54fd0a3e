package com.rennedex.app.ui.screens

/**
 * Maps a list index to its item's content type through the given item-based function.
 */
class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
