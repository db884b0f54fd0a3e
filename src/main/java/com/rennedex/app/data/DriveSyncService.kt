/*
 * Backs up the app's Room database file to the Drive app-data folder and restores it from there,
 * using the last Google account signed in on the device. Sign-in goes through signInIntent, which
 * asks for the DRIVE_APPDATA scope. sync then builds a Drive client for that account and
 * checkpoints the WAL. It looks up one backup by name and then uploads, downloads or does nothing
 * by comparing modification times. Progress goes out through syncState and statusMessage: SYNCING
 * first, then SUCCESS or ERROR.
 */
package com.rennedex.app.data

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps only the Context; each method asks GoogleSignIn for the current account instead of caching
 * it, so a sign-out is seen by the next call.
 */
class DriveSyncService(private val context: Context) {

    // State of the current synchronization, exposed to observers
    enum class SyncState {
        /**
         * SUCCESS also covers the case where nothing had to be transferred; ERROR covers both a
         * missing account and any thrown exception.
         */
        IDLE, SYNCING, SUCCESS, ERROR
    }
    /**
     * Starts at IDLE, and nothing in this class sets it back to IDLE after a sync.
     */
    private val _syncState = MutableStateFlow(SyncState.IDLE)
    val syncState: StateFlow<SyncState> = _syncState

    /**
     * Each step overwrites the text, so observers only see the latest message.
     */
    private val _statusMessage = MutableStateFlow("")
    val statusMessage: StateFlow<String> = _statusMessage

    // Helper to get the sign-in client
    private val googleSignInClient: GoogleSignInClient by lazy {
        // Built lazily on first use of signInIntent or signOut; the requested DRIVE_APPDATA scope
        // matches the one the credential uses in getDriveService.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(DriveScopes.DRIVE_APPDATA))
            .build()
        GoogleSignIn.getClient(context, gso)
    }

    /**
     * The caller must launch this intent and complete sign-in before isUserSignedIn turns true or
     * sync can reach Drive.
     */
    val signInIntent: Intent
        get() = googleSignInClient.signInIntent

    fun isUserSignedIn(): Boolean {
        return GoogleSignIn.getLastSignedInAccount(context) != null
    }

    fun getSignedInUserEmail(): String? {
        return GoogleSignIn.getLastSignedInAccount(context)?.email
    }

    /**
     * onComplete runs whether the sign-out task succeeded or failed.
     */
    fun signOut(onComplete: () -> Unit) {
        googleSignInClient.signOut().addOnCompleteListener {
            onComplete()
        }
    }

    /**
     * Returns null when no account is signed in; sync treats that as its not-signed-in error.
     */
    private fun getDriveService(): Drive? {
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return null
        val credential = GoogleAccountCredential.usingOAuth2(
            context, listOf(DriveScopes.DRIVE_APPDATA)
        ).apply {
            // Ties the credential to this account so its OAuth tokens are requested for it.
            selectedAccount = account.account
        }

        return Drive.Builder(
            AndroidHttp.newCompatibleTransport(),
            GsonFactory.getDefaultInstance(),
            credential
        ).setApplicationName("RenneDex")
            // Google's address unless the setting points the client elsewhere
            .setRootUrl(System.getProperty("rennedex.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
            .build()
    }

    /**
     * The main synchronization logic. Runs on an IO thread.
     * Compares local DB with Drive backup and updates the most recent one.
     */
    suspend fun sync() = withContext(Dispatchers.IO) {
        _syncState.value = SyncState.SYNCING
        _statusMessage.value = "Starting synchronization..."

        val driveService = getDriveService()
        if (driveService == null) {
            _syncState.value = SyncState.ERROR
            _statusMessage.value = "User not signed in."
            return@withContext
        }

        try {
            // The Drive copy is stored under this same name plus a .db suffix.
            val localDbFile = context.getDatabasePath("rennedex_database_v3")
            // Ensures the databases directory exists before the file in it is read or overwritten.
            if (!localDbFile.parentFile.exists()) {
                localDbFile.parentFile.mkdirs()
            }

            // Step 1: Force a WAL checkpoint to ensure the main DB file is up-to-date
            val db = RenneDexDatabase.getDatabase(context)
            // A FULL checkpoint copies pending WAL pages into the main file, so the uploaded bytes
            // and lastModified include recent writes; the cursor is closed at once because only
            // the side effect matters.
            db.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close()

            // Step 2: Search Google Drive for an existing backup
            val listResult = driveService.files().list()
                .setSpaces("appDataFolder")
                .setQ("name = 'rennedex_database_v3.db'")
                .setFields("files(id, name, modifiedTime)")
                .execute()

            // Only the first match is used; any other file with the same name is ignored.
            val remoteFile = listResult.files?.firstOrNull()

            if (remoteFile == null) {
                // No backup found on Drive, so upload the local database
                _statusMessage.value = "Uploading database..."
                // Putting the file under appDataFolder keeps it in the app's hidden space, the
                // same space the search above looks in.
                val fileMetadata = com.google.api.services.drive.model.File().apply {
                    name = "rennedex_database_v3.db"
                    parents = listOf("appDataFolder")
                }
                val mediaContent = FileContent("application/octet-stream", localDbFile)
                driveService.files().create(fileMetadata, mediaContent).execute()
                _syncState.value = SyncState.SUCCESS
                _statusMessage.value = "First backup uploaded successfully!"

            } else {
                // Backup found! Compare timestamps to see which is newer.
                val remoteModifiedTime = remoteFile.modifiedTime.value
                // Milliseconds since the epoch, the same unit as the Drive DateTime value.
                val localModifiedTime = localDbFile.lastModified()

                // Timestamps less than 2 seconds apart count as equal
                val timeDifference = localModifiedTime - remoteModifiedTime

                // Example: local 10000, remote 8500 gives 1500, so no transfer; remote 7000 gives
                // 3000, which is positive, so the local file is uploaded.
                if (abs(timeDifference) < 2000) {
                    _syncState.value = SyncState.SUCCESS
                    _statusMessage.value = "Database is already up to date."
                    return@withContext
                }

                // A negative difference means the Drive copy was modified later.
                if (timeDifference < 0) { // Remote is newer
                    _statusMessage.value = "Downloading newer database..."

                    // Close the database connection before replacing the file
                    RenneDexDatabase.closeDatabase()

                    // Delete any journal/wal files that might be associated with the old database
                    File("${localDbFile.absolutePath}-journal").delete()
                    // Old WAL and shared-memory files left beside the new file could be applied to
                    // it when the database reopens.
                    File("${localDbFile.absolutePath}-wal").delete()
                    File("${localDbFile.absolutePath}-shm").delete()

                    // Download beside the local file, then move it over the local file, so a
                    // failed download leaves the local database whole
                    val downloadFile = File("${localDbFile.absolutePath}.download")
                    FileOutputStream(downloadFile).use { outputStream ->
                        driveService.files().get(remoteFile.id).executeMediaAndDownloadTo(outputStream)
                    }
                    Files.move(downloadFile.toPath(), localDbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)

                    // Re-open the database to load the new file
                    RenneDexDatabase.getDatabase(context)

                    // This is set only after the database has been reopened on the new file.
                    _syncState.value = SyncState.SUCCESS
                    _statusMessage.value = "Database updated from Google Drive!"

                } else { // Local is newer
                    _statusMessage.value = "Uploading newer database..."

                    val mediaContent = FileContent("application/octet-stream", localDbFile)
                    // Null metadata keeps the name and parent and replaces only the content, so
                    // the file id stays the same for later lookups.
                    driveService.files().update(remoteFile.id, null, mediaContent).execute()

                    _syncState.value = SyncState.SUCCESS
                    _statusMessage.value = "Database uploaded successfully!"
                }
            }
        } catch (e: IOException) {
            // Drive API and network failures are IOExceptions. They are recorded as ERROR and not
            // rethrown, so callers learn the outcome only from the flows.
            e.printStackTrace()
            _syncState.value = SyncState.ERROR
            _statusMessage.value = "Sync failed: ${e.localizedMessage}"
        } catch (e: Exception) {
            // Any other failure also ends in ERROR without being rethrown.
            e.printStackTrace()
            _syncState.value = SyncState.ERROR
            _statusMessage.value = "An unexpected error occurred: ${e.localizedMessage}"
        }
    }
}
