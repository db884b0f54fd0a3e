/*
 * Callback object run with no arguments that writes its captured day into a shared Compose state
 * holder.
 */
package com.rennedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.rennedex.app.viewmodel.DailyData

/** Marks [daily] as the selected day. */
internal class SelectDayAction(
    private val daily: DailyData,
    private val selectedDay: MutableState<DailyData?>
) : () -> Unit {
    override fun invoke() {
        // Replaces any previously selected day.
        selectedDay.value = daily
    }
}
