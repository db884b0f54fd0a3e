/*
 * Holds one income record per row, linked to an IncomeSource through sourceId. The foreign key and
 * its index make lookups and cascading deletes by source work.
 */
package com.rennedex.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

// This is the main data table.
@Entity(
    tableName = "income_entries",
    // This is a foreign key constraint. It ensures that every 'sourceId' in this table
    // must correspond to a valid 'id' in the IncomeSource table.
    foreignKeys = [ForeignKey(
        entity = IncomeSource::class,
        parentColumns = ["id"],
        childColumns = ["sourceId"],
        onDelete = ForeignKey.CASCADE // If a source is deleted, so are its entries.
    )],
    indices = [Index(value = ["sourceId"])]
)
/**
 * An id of 0 lets Room generate one. timestamp is compared with BETWEEN in IncomeDao, so its unit
 * must match the bounds passed there.
 */
data class IncomeEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val amount: Double,
    val timestamp: Long, // Date stored as a Long (Unix timestamp).
    val note: String? = null
)
