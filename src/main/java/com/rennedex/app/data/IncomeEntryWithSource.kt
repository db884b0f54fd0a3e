package com.rennedex.app.data

import androidx.room.Embedded
import androidx.room.Relation

/**
 * This special class lets us get an IncomeEntry and its full IncomeSource
 * object in a single database query. Room knows how to join the tables automatically.
 */
data class IncomeEntryWithSource(
    @Embedded val entry: IncomeEntry,
    @Relation(
        parentColumn = "sourceId",
        entityColumn = "id"
    )
    val source: IncomeSource
)
