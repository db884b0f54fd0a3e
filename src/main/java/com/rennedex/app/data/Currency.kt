/*
 * Supported currencies, each with a display symbol and a code; the enum name is what gets
 * persisted.
 */
package com.rennedex.app.data

enum class Currency(val symbol: String, val code: String) {
    EUR("€", "EUR"),
    RSD("дин.", "RSD")
}
