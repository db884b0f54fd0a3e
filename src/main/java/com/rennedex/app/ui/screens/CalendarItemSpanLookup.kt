/*
 * Adapts a per-item span function to the grid's per-index span callback by looking up the item at
 * each index.
 */
package com.rennedex.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CalendarItemSpanLookup(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // The scope is forwarded unchanged, so the span function can still read line-span limits
        // such as maxLineSpan.
        return span(scope, items[index])
    }
}
