/*
 * Runs a Drive sync only when the service reports a signed-in user; otherwise it does nothing.
 */
package com.rennedex.app

import com.rennedex.app.data.DriveSyncService

/**
 * Synchronise les données avec Google Drive de manière asynchrone
 * si l'utilisateur est connecté.
 */
suspend fun autoSync(driveSyncService: DriveSyncService) {
    if (driveSyncService.isUserSignedIn()) {
        driveSyncService.sync()
    }
}
