/*
 * Bundles the interface text for one language into a single immutable value, together with a
 * java.util.Locale carried beside the strings. Callers build one instance and read its fields; the
 * code here defines no lookup, loading or switching logic.
 */
package com.rennedex.app.utils

import java.util.Locale

/**
 * Every parameter is required and has no default, so adding a field breaks each constructor call
 * until it supplies a value. Being a data class, two instances are equal only when all fields,
 * including the list and locale, are equal. The code does not check the length or order of
 * dayAbbreviations.
 */
data class AppStrings(
    val dashboard: String,
    val calendar: String,
    val history: String,
    val settings: String,
    val addEntry: String,
    val language: String,
    val changeLanguage: String,
    val month: String,
    val totalEarnings: String,
    val totalThisMonth: String,
    val totalPreviousMonth: String,
    val source: String,
    val amount: String,
    val save: String,
    val cancel: String,
    val close: String,
    val delete: String,
    val edit: String,
    val note: String,
    val noEntries: String,
    val addSource: String,
    val sourceName: String,
    val emojiOptional: String,
    val colorOptional: String,
    val clearAllData: String,
    val areYouSureDeleteData: String,
    val confirm: String,
    val chooseColor: String,
    val addIncome: String,
    val breakdownBySource: String,
    val monthlyEarnings: String,
    val noData: String,
    val vsPreviousMonth: String,
    val date: String,
    val dayAbbreviations: List<String>,
    val export: String,
    val exportPdf: String,
    val exportCsv: String,
    val exportDescription: String,
    val exportSuccess: String,
    val exportError: String,
    val totalBalance: String,
    val reports: String,
    val annualSummary: String,
    val monthlyAverage: String,
    val bestMonth: String,
    val bestSource: String,
    val year: String,
    val security: String,
    val appLock: String,
    val appLockDescription: String,
    val unlockApp: String,
    val authenticateToUnlock: String,
    val generalSettings: String,
    val signInWithGoogle: String,
    val signOut: String,
    val syncNow: String,
    val connectedAs: String,
    val syncStatus: String,
    val locale: Locale,
    val googleDriveSync: String,
    val googleDriveSyncDesc: String,
    val exportPdfDesc: String,
    val exportCsvDesc: String
)
