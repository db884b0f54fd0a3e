/*
 * Calls the unlock callback at once when the biometric flag reads false; otherwise does nothing.
 */
package com.rennedex.app

import androidx.compose.runtime.State

/** Déverrouille l'application automatiquement si l'authentification biométrique est désactivée */
fun unlockIfBiometricDisabled(isBiometricEnabled: State<Boolean>, onUnlock: () -> Unit) {
    if (!isBiometricEnabled.value) {
        onUnlock()
    }
}
