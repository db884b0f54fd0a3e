/*
 * Shows the Compose UI behind a lock that applies only while the biometric setting is on. The lock
 * starts closed at launch when that setting is enabled, and opens only through the onUnlock
 * callback given to RenneDexApp. onStop marks the activity as backgrounded, and the next onStart
 * reads that mark to close the lock again.
 */
package com.rennedex.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.rennedex.app.theme.RenneDexTheme

class MainActivity : FragmentActivity() {
    /**
     * Compose state, so changing it recomposes RenneDexApp with the new lock value.
     */
    private var isUnlocked by mutableStateOf(true)
    /**
     * Still false during the first onStart, so a fresh launch skips the re-lock check.
     */
    private var isBackgrounded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = applicationContext as RenneDexApplication
        val securityPrefs = app.securityPrefs

        // Initial lock state based on biometric setting
        isUnlocked = !securityPrefs.isBiometricEnabled.value

        enableEdgeToEdge()

        setContent {
            RenneDexTheme {
                RenneDexApp(
                    isUnlocked = isUnlocked,
                    onUnlock = { isUnlocked = true }
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val app = applicationContext as RenneDexApplication
        val securityPrefs = app.securityPrefs

        // Re-lock if returning from background
        if (isBackgrounded && securityPrefs.isBiometricEnabled.value) {
            isUnlocked = false
        }
        // Cleared whatever the setting is, so a later onStart without an onStop in between does
        // not re-lock.
        isBackgrounded = false
    }

    override fun onStop() {
        super.onStop()
        isBackgrounded = true
    }
}
