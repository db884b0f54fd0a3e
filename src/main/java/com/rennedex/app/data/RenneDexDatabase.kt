/*
 * Builds and holds a single process-wide Room database for income sources and entries. getDatabase
 * creates it lazily, and closeDatabase discards it so that the next call builds it again.
 * Upgrading from version 2 runs MIGRATION_2_3, which adds order_index only when the table lacks
 * it. Any other upgrade with no migration path wipes the stored data.
 */
package com.rennedex.app.data

import android.content.Context
import android.database.Cursor
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.IOException

@Database(entities = [IncomeSource::class, IncomeEntry::class], version = 3, exportSchema = false)
abstract class RenneDexDatabase : RoomDatabase() {
    abstract fun incomeDao(): IncomeDao

    companion object {
        @Volatile
        private var INSTANCE: RenneDexDatabase? = null

        // Ad-hoc migration για στήλη order_index
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                val cursor: Cursor = database.query("PRAGMA table_info(income_sources)")
                var hasOrderIndex = false
                while (cursor.moveToNext()) {
                    val columnName = cursor.getString(1)
                    if (columnName == "order_index") hasOrderIndex = true
                }
                cursor.close()
                if (!hasOrderIndex) {
                    database.execSQL("ALTER TABLE income_sources ADD COLUMN order_index INTEGER DEFAULT 0")
                }
            }
        }
        
        fun getDatabase(context: Context): RenneDexDatabase {
            // The fast path returns an existing instance without locking, and @Volatile makes a
            // published instance visible to other threads. Inside the lock it is read again, so a
            // thread that waited there takes the instance that another built meanwhile.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    // Use the application context explicitly
                    context.applicationContext,
                    RenneDexDatabase::class.java,
                    "rennedex_database_v3"
                )
                .addMigrations(MIGRATION_2_3)
                // Wipe the DB when no migration path is available
                .fallbackToDestructiveMigration()
                .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                .build()
                
                INSTANCE = instance
                instance
            }
        }
        
        @Throws(IOException::class)
        fun closeDatabase() {
            synchronized(this) {
                INSTANCE?.let { database ->
                    if (database.isOpen) {
                        database.close()
                    }
                    // INSTANCE is cleared even when the database was already closed, so the next
                    // getDatabase call builds a fresh one.
                    INSTANCE = null
                }
            }
        }
    }
}
