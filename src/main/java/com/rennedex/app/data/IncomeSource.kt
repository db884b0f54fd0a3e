/*
 * Room entity for the income_sources table, where an id of 0 lets Room generate the key on insert.
 */
package com.rennedex.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "income_sources")
data class IncomeSource(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val color: Long? = null,
    val iconEmoji: String? = null,
    val logoUri: String? = null,
    @ColumnInfo(name = "order_index") val orderIndex: Int? = 0
)
