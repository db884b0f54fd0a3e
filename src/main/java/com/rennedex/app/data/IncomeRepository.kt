/*
 * Wraps IncomeDao so callers get streams of sources, of entries joined with their source and of
 * earnings totals, while one-shot reads and writes run on Dispatchers.IO. The members that return
 * a Flow hand back the DAO's flows directly without switching dispatcher. Each suspend member
 * makes a single DAO call, except clearAllData, which makes two in sequence.
 */
package com.rennedex.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class IncomeRepository(private val incomeDao: IncomeDao) {

    /**
     * These three flows are fetched from the DAO once, when the repository is built, and every
     * collector of this repository shares them.
     */
    val allSources: Flow<List<IncomeSource>> = incomeDao.getAllSources()
    val allEntriesWithSource: Flow<List<IncomeEntryWithSource>> = incomeDao.getAllEntriesWithSource()
    val totalEarnings: Flow<Double?> = incomeDao.getTotalEarnings()

    suspend fun getSourceById(id: Long): IncomeSource? = withContext(Dispatchers.IO) {
        incomeDao.getSourceById(id)
    }

    suspend fun insertSource(source: IncomeSource): Long = withContext(Dispatchers.IO) {
        incomeDao.insertSource(source)
    }

    suspend fun updateSource(source: IncomeSource) {
        withContext(Dispatchers.IO) {
            incomeDao.updateSource(source)
        }
    }

    suspend fun deleteSource(source: IncomeSource) {
        withContext(Dispatchers.IO) {
            incomeDao.deleteSource(source)
        }
    }

    fun getEntriesWithSourceBetween(startDate: Long, endDate: Long): Flow<List<IncomeEntryWithSource>> {
        return incomeDao.getEntriesWithSourceBetween(startDate, endDate)
    }

    fun getTotalEarningsBetween(startDate: Long, endDate: Long): Flow<Double?> {
        return incomeDao.getTotalEarningsBetween(startDate, endDate)
    }

    suspend fun insertEntry(entry: IncomeEntry) {
        withContext(Dispatchers.IO) {
            incomeDao.insertEntry(entry)
        }
    }

    suspend fun updateEntry(entry: IncomeEntry) {
        withContext(Dispatchers.IO) {
            incomeDao.updateEntry(entry)
        }
    }

    suspend fun deleteEntry(entry: IncomeEntry) {
        withContext(Dispatchers.IO) {
            incomeDao.deleteEntry(entry)
        }
    }

    /**
     * Entries are deleted before sources, and the Int returned is only the result of
     * clearAllSources, so the entry count is discarded.
     */
    suspend fun clearAllData(): Int = withContext(Dispatchers.IO) {
        incomeDao.clearAllEntries()
        incomeDao.clearAllSources()
    }
}
