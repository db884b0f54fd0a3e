/*
 * Holds one month's name and its total.
 */
package com.rennedex.app.viewmodel

data class MonthData(val monthName: String, val total: Double)
