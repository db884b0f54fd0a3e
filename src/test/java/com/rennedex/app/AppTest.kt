/*
 * The jobs of RenneDexApp through the real MainActivity: language, currency, app lock, export.
 */
package com.rennedex.app

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/**
 * Runs the real activity under Robolectric, with native graphics mode so Compose draws with real
 * rendering.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest : ScreenTest() {

    @Test
    fun languageToggleSwitchesTextsAndStaysAfterRecreate() {
        launch()
        shows("Sources")
        click("Ελληνικά")
        shows("Πηγές")
        // The Greek texts survive recreation, so the chosen language is stored outside the
        // activity; the toggle then offers English.
        scenario.recreate()
        shows("Πηγές")
        shows("English")
    }

    @Test
    fun currencyToggleSwitchesDashboardFigures() {
        // Amounts are stored in EUR and shown with a comma as the decimal mark and a point for
        // thousands.
        addEntry(addSource("Work"), 10.0, Calendar.getInstance().timeInMillis)
        launch()
        shows("10,00 €")
        // Clicking the chip that shows the current currency switches to dinars: 10 EUR shows as
        // 1170, the same factor as 2340 RSD being stored as 20 EUR.
        click("EUR")
        shows("1.170,00 дин.")
        gone("10,00 €")
    }

    @Test
    fun appLockUnlocksWithBiometricsAndLocksAgainFromBackground() {
        app.securityPrefs.setBiometricEnabled(true)
        // The shadow reports that biometrics can authenticate, so launching shows the lock screen
        // and its prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        launch()
        shows("Unlock App")
        gone("Dashboard")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shows("Dashboard")
        // Dropping to CREATED and returning to RESUMED acts as leaving and re-entering the app,
        // which must show the lock again.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        shows("Unlock App")
        gone("Dashboard")
    }

    /**
     * The helper seeds one entry, chooses an export format and answers the started activity with a
     * file in filesDir. It then polls for up to 10 seconds, idling the main looper on each poll,
     * until the success toast appears, and returns what was written.
     */
    private fun export(button: String, name: String): String {
        addEntry(addSource("Work", "💼"), 1234.5, Calendar.getInstance().timeInMillis, "bonus")
        launch()
        shows("1.234,50 €")
        clickIcon("Export")
        click(button)
        compose.waitForIdle()
        val file = File(app.filesDir, name)
        answerStartedActivity(Intent().setData(Uri.fromFile(file)))
        compose.waitUntil(10000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Export completed successfully!" }
        return file.readText()
    }

    @Test
    fun exportPdfWritesTheChosenDocument() {
        // A PDF file starts with the %PDF marker.
        assertTrue(export("Export to PDF (Report)", "report.pdf").startsWith("%PDF"))
    }

    @Test
    fun exportCsvWritesTheEntries() {
        val csv = export("Export to Excel (CSV)", "report.csv")
        // The CSV writes 1234.5 with a point and two decimals, unlike the comma format shown on
        // screen.
        assertTrue(csv, csv.contains("Date,Source,Note,Amount (EUR)\n") && csv.contains(",Work,bonus,1234.50\n"))
    }
}
