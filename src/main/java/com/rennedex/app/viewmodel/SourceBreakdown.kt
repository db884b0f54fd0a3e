/*
 * Immutable value pairing a source name, nullable color, emoji and logo, with a total.
 */
package com.rennedex.app.viewmodel

data class SourceBreakdown(
    val sourceName: String,
    val color: Long?,
    val iconEmoji: String?,
    val logoUri: String?,
    val total: Double
)
