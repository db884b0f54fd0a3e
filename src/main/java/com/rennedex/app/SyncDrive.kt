/*
 * Starts a Drive sync unconditionally, with no sign-in check first.
 */
package com.rennedex.app

import com.rennedex.app.data.DriveSyncService

/** Lance une synchronisation avec Google Drive */
suspend fun syncDrive(driveSyncService: DriveSyncService) {
    driveSyncService.sync()
}
