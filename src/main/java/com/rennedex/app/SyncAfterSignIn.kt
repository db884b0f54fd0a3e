/*
 * Calls sync directly, with no sign-in check of its own.
 */
package com.rennedex.app

import com.rennedex.app.data.DriveSyncService

/** Lance la synchronisation Google Drive une fois l'utilisateur connecté */
suspend fun syncAfterSignIn(driveSyncService: DriveSyncService) {
    driveSyncService.sync()
}
