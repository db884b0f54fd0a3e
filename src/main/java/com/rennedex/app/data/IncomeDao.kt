/*
 * Defines the Room queries over the income_entries and income_sources tables. Listing and summing
 * queries return Flow, so they emit again whenever those tables change. Single reads and all
 * writes are plain blocking calls and must run off the main thread. The date filters use BETWEEN,
 * which includes both bounds: start 1000 and end 2000 keep an entry at exactly 2000.
 */
package com.rennedex.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation of this interface at build time.
 */
@Dao
interface IncomeDao {

    // --- CREATE / UPSERT ---
    // Using REPLACE strategy means if you insert an entry with an existing primary key,
    // it will replace the old one. For new entries, the ID will be 0, and Room will auto-generate one.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntry(entry: IncomeEntry): Long // Returns the new row's ID

    /**
     * Returns the row id, which is the generated id when the source's id was 0. A source whose id
     * already exists is updated in place and -1 returned, so its entries stay (REPLACE would delete
     * the row first, and the cascading foreign key its entries with it).
     */
    @Upsert
    fun insertSource(source: IncomeSource): Long

    // --- READ ---

    // This query gives us the full picture: each entry with its source's details joined together.
    // Ordering by descending date means the newest entries show up first.
    @Transaction
    @Query("SELECT * FROM income_entries ORDER BY timestamp DESC")
    fun getAllEntriesWithSource(): Flow<List<IncomeEntryWithSource>>

    // Get all available sources, ordered alphabetically.
    @Query("SELECT * FROM income_sources ORDER BY name ASC")
    fun getAllSources(): Flow<List<IncomeSource>>

    // Get a single source by its ID.
    @Query("SELECT * FROM income_sources WHERE id = :id")
    fun getSourceById(id: Long): IncomeSource?


    // --- Date-filtered queries for reports ---
    @Transaction
    @Query("SELECT * FROM income_entries WHERE timestamp BETWEEN :startDate AND :endDate ORDER BY timestamp DESC")
    fun getEntriesWithSourceBetween(
        startDate: Long,
        endDate: Long
    ): Flow<List<IncomeEntryWithSource>>

    // This is useful for calculating reports.
    @Query("SELECT SUM(amount) FROM income_entries")
    fun getTotalEarnings(): Flow<Double?> // Can be null if no entries exist

    // --- Date-filtered total for reports ---
    @Query("SELECT SUM(amount) FROM income_entries WHERE timestamp BETWEEN :startDate AND :endDate")
    fun getTotalEarningsBetween(
        startDate: Long,
        endDate: Long
    ): Flow<Double?>

    // --- DELETE ---
    @Delete
    fun deleteEntry(entry: IncomeEntry): Int

    /**
     * Matches by primary key; the cascading foreign key on IncomeEntry also removes that source's
     * entries.
     */
    @Delete
    fun deleteSource(source: IncomeSource): Int

    // --- UPDATE / CLEAR ---
    @Update
    fun updateEntry(entry: IncomeEntry): Int

    /**
     * Matches by primary key and returns 0 when no row has that id.
     */
    @Update
    fun updateSource(source: IncomeSource): Int

    /**
     * Removes only entries; sources stay.
     */
    @Query("DELETE FROM income_entries")
    fun clearAllEntries(): Int

    /**
     * The cascading foreign key also removes every entry, because every entry must reference a
     * source.
     */
    @Query("DELETE FROM income_sources")
    fun clearAllSources(): Int
}
