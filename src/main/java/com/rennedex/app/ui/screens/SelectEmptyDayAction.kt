/*
 * No-argument callback that puts its fixed day into a shared Compose state, replacing whatever day
 * was there.
 */
package com.rennedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.rennedex.app.viewmodel.DailyData

/** Marks [daily] as the selected day. */
internal class SelectEmptyDayAction(
    private val daily: DailyData,
    private val selectedDay: MutableState<DailyData?>
) : () -> Unit {
    override fun invoke() {
        selectedDay.value = daily
    }
}
