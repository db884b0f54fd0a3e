/*
 * Defines the Greek and English text bundles as `AppStrings` values and gives them to Compose
 * through a composition local that falls back to the Greek bundle. Each bundle also carries a
 * seven-entry weekday abbreviation list starting on Monday and a `Locale`. The arguments are
 * passed by position, not by name, so both calls must list their values in the same order. A value
 * placed in the wrong slot still compiles if its type matches.
 */
package com.rennedex.app.utils

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

// ═══════════════════════════════════════════════════════════════════════════
//  Language Strings
// ═══════════════════════════════════════════════════════════════════════════

private val greekList = listOf("ΔΕ", "ΤΡ", "ΤΕ", "ΠΕ", "ΠΑ", "ΣΑ", "ΚΥ")

/**
 * The entry after "Γλώσσα" is "English", the name of the other language rather than this bundle's
 * own. "Dashboard" is left untranslated. `Locale("el", "GR")` sits between the settings labels and
 * the sync texts, so it must keep that exact position.
 */
val greekStrings = AppStrings(
    // Navigation
    "Dashboard", "Ημερολόγιο", "Ιστορικό",
    "Πηγές", "Προσθήκη Εσόδου", "Γλώσσα", "English",
    // Shared
    "Μήνας", "Συνολικά Έσοδα", "Έσοδα Μήνα",
    "Προηγούμενος Μήνας", "Πηγή", "Ποσό",
    "Αποθήκευση", "Ακύρωση", "Κλείσιμο", "Διαγραφή",
    "Επεξεργασία", "Σημείωση", "Δεν υπάρχουν έσοδα",
    "Προσθήκη Πηγής", "Όνομα Πηγής",
    "Emoji (Προαιρετικό)", "Χρώμα (Προαιρετικό)",
    "Διαγραφή Όλων", "Είστε σίγουροι ότι θέλετε να διαγράψετε όλα τα δεδομένα;",
    "Επιβεβαίωση", "Αλλαγή χρώματος", "Νέο Έσοδο",
    "ΚΑΤΑΝΟΜΗ ΑΝΑ ΔΟΥΛΕΙΑ",
    "ΜΗΝΙΑΙΑ ΕΣΟΔΑ", "Δεν υπάρχουν δεδομένα",
    "vs προηγούμενο μήνα", "Ημερομηνία", greekList,
    // Export
    "Εξαγωγή", "Εξαγωγή σε PDF (Αναφορά)", "Εξαγωγή σε Excel (CSV)",
    "Επιλέξτε τη μορφή αρχείου για την εξαγωγή των δεδομένων...",
    "Η εξαγωγή ολοκληρώθηκε με επιτυχία!", "Σφάλμα κατά την εξαγωγή.",
    // Dashboard & Reports
    "Συνολικό Υπόλοιπο", "Ετήσια Αναφορά",
    "ΕΤΗΣΙΑ ΣΥΝΟΨΗ", "Μηνιαίος Μέσος Όρος",
    "Καλύτερος Μήνας", "Καλύτερη Πηγή", "Έτος",
    // App Lock
    "Ασφάλεια", "Κλείδωμα Εφαρμογής",
    "Ξεκλείδωμα με δακτυλικό αποτύπωμα, μοτίβο ή κωδικό",
    "Ξεκλείδωμα Εφαρμογής",
    "Επαληθεύστε την ταυτότητά σας για να ξεκλειδώσετε την εφαρμογή",
    // Settings
    "Ρυθμίσεις", "Σύνδεση με Google", "Αποσύνδεση",
    "Συγχρονισμός", "Συνδεδεμένος ως:", "Κατάσταση:",
    Locale("el", "GR"),
    "Συγχρονισμός Google Drive",
    "Συγχρονίστε τη βάση δεδομένων σας σε όλες τις συσκευές",
    "Όμορφο PDF με γραφήματα και πίνακες",
    "Μορφή CSV που ανοίγει σε Excel / Sheets"
)

/**
 * Mirrors `greekList` entry for entry: seven abbreviations, Monday through Sunday, so either list
 * can stand in for the other by index.
 */
private val englishList = listOf("MO", "TU", "WE", "TH", "FR", "SA", "SU")

/**
 * Any value added to `AppStrings` must be supplied here and in `greekStrings`, at the same
 * position. This bundle names Greek as its other language and uses `Locale.US`.
 */
val englishStrings = AppStrings(
    // Navigation
    "Dashboard", "Calendar", "History",
    "Sources", "Add Entry", "Language", "Ελληνικά",
    // Shared
    "Month", "Total Earnings", "This Month",
    "Previous Month", "Source", "Amount",
    "Save", "Cancel", "Close", "Delete",
    "Edit", "Note", "No entries yet",
    "Add Source", "Source Name",
    "Emoji (Optional)", "Color (Optional)",
    "Clear All Data",
    "Are you sure you want to clear all data?",
    "Confirm", "Change color", "Add Income",
    "BREAKDOWN BY SOURCE",
    "MONTHLY EARNINGS", "No data available",
    "vs previous month", "Date", englishList,
    // Export
    "Export", "Export to PDF (Report)",
    "Export to Excel (CSV)",
    "Select the file format to export your data:",
    "Export completed successfully!",
    "Error during export.",
    // Dashboard & Reports
    "Total Balance", "Annual Reports",
    "ANNUAL SUMMARY", "Monthly Average",
    "Best Month", "Best Source", "Year",
    // App Lock
    "Security", "App Lock",
    "Unlock with fingerprint, pattern, or passcode",
    "Unlock App",
    "Verify your identity to unlock the app",
    // Settings
    "Settings", "Sign in with Google",
    "Sign Out", "Sync Now",
    "Connected as:", "Status:",
    Locale.US,
    "Google Drive Sync",
    "Synchronize your database across devices",
    "Beautiful PDF with charts & tables",
    "CSV format openable in Excel / Sheets"
)

/**
 * Because this is a static local, providing a new bundle recomposes everything under the provider
 * instead of only the places that read it. Composables with no provider above them get
 * `greekStrings`.
 */
val LocalAppStrings: ProvidableCompositionLocal<AppStrings> = staticCompositionLocalOf { greekStrings }
