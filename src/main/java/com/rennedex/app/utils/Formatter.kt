/*
 * Formats an amount with dot thousands grouping, a comma decimal separator, exactly two decimals,
 * then a space and the given symbol.
 */
package com.rennedex.app.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object Formatter {
    fun formatCurrency(amount: Double, symbol: String): String {
        val symbols = DecimalFormatSymbols(Locale.US).apply {
            groupingSeparator = '.'
            decimalSeparator = ','
        }
        val decimalFormat = DecimalFormat("#,##0.00", symbols)
        // For example, 1234.5 with "€" gives "1.234,50 €", and 0.0 gives "0,00 €".
        return "${decimalFormat.format(amount)} $symbol"
    }
}
