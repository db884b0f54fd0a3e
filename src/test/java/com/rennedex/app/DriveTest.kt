/*
 * Google Drive backup through the real MainActivity and DriveSyncService, against the Drive
 * replacement server: sign in, the three branches of sync, sign out, a failed download and a failed
 * sync.
 */
package com.rennedex.app

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.rennedex.app.data.DriveSyncService
import com.rennedex.app.data.RenneDexDatabase
import com.rennedex.stubs.DriveReplacementServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class DriveTest : ScreenTest() {
    private val drive = DriveReplacementServer()
    /**
     * A getter, so the path is looked up on each use; touchDatabase dates this file against the
     * server's copy.
     */
    private val dbFile get() = app.getDatabasePath("rennedex_database_v3")
    /**
     * The SQLite handle under Room, used for the checkpoint and for a DELETE that goes round the
     * repository.
     */
    private val database get() = RenneDexDatabase.getDatabase(app).openHelper.writableDatabase

    private fun status(message: String) = shows("Status: $message", substring = true)
    private fun syncNow(expected: String) = click("Sync Now").also { status(expected) }
    /** Writes pending changes into the database file, then dates the file [offset] ms from the server's copy. */
    private fun touchDatabase(offset: Long) {
        // A full checkpoint copies write-ahead-log pages into the main file, so the file on disk
        // holds recent inserts before it is dated; only that side effect is wanted, so the cursor
        // is closed at once.
        database.query("PRAGMA wal_checkpoint(FULL)").close()
        // Reads the server with a client of its own; the server accepts any Authorization header
        // that starts with Bearer.
        val client = Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance()) { it.headers.authorization = "Bearer test" }
            .setRootUrl(drive.rootUrl).build()
        // single() fails unless exactly one file sits in appDataFolder, so a first upload must
        // already have happened.
        val copy = client.files().list().setSpaces("appDataFolder").setFields("files(modifiedTime)").execute().files.single()
        // The sign of offset picks the sync branch the test expects: 0 makes both times equal
        // (already up to date), +10_000 makes the local file newer (upload), and -60_000 makes it
        // older (download).
        dbFile.setLastModified(copy.modifiedTime.value + offset)
    }
    private fun storedNotes() =
        runBlocking { RenneDexDatabase.getDatabase(app).incomeDao().getAllEntriesWithSource().first() }.map { it.entry.note }

    /** Signs in without the screen and runs one sync against the Drive at [rootUrl]. */
    private fun syncSignedInAt(rootUrl: String): DriveSyncService {
        // The stub's getSignedInAccountFromIntent records the account for the whole process; the
        // Task it returns isn't needed.
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("authAccount", "renne@example.com"))
        System.setProperty("rennedex.drive.rootUrl", rootUrl)
        // runBlocking returns only after sync ends, so syncState and statusMessage can be read at
        // once.
        return DriveSyncService(app).also { runBlocking { it.sync() } }
    }

    @Before fun pointAtServer() { System.setProperty("rennedex.drive.rootUrl", drive.rootUrl) }

    @After fun signOutAndStop() {
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        drive.close()
    }

    @Test
    fun signInSyncsEachWayAndSignOutStops() {
        val work = addSource("Work")
        addEntry(work, 40.0, time(2025, 1, 10), "first")
        launch()
        click("Sources")
        scrollTo("Sign in with Google")
        click("Sign in with Google")
        // Answers the sign-in intent the app started; the stub takes the account from the
        // authAccount extra.
        answerStartedActivity(Intent().putExtra("authAccount", "renne@example.com"))
        // The server starts empty, so the first sync takes the first-backup branch.
        status("First backup uploaded successfully!")
        shows("Connected as: renne@example.com")
        touchDatabase(0)
        syncNow("Database is already up to date.")
        // A start with an account signed in syncs at once
        scenario.recreate()
        scrollTo("Sign Out")
        status("Database is already up to date.")

        addEntry(work, 60.0, time(2025, 1, 11), "second")
        // Dated 10 s after the server's copy, the local file counts as newer.
        touchDatabase(10_000)
        syncNow("Database uploaded successfully!")

        // The local copy loses "second" and is dated before the server's copy, which still holds it
        database.execSQL("DELETE FROM income_entries WHERE note = ?", arrayOf("second"))
        // Dated 60 s before the server's copy, so sync replaces the local file with it.
        touchDatabase(-60_000)
        syncNow("Database updated from Google Drive!")
        // The downloaded copy brings back "second"; the order is the one the DAO returns.
        assertEquals(listOf("second", "first"), storedNotes())

        click("Sign Out")
        shows("Sign in with Google")
        // A fresh service after sign-out finds no account and stops with an error.
        val service = DriveSyncService(app)
        runBlocking { service.sync() }
        assertEquals(DriveSyncService.SyncState.ERROR to "User not signed in.", service.syncState.value to service.statusMessage.value)
    }

    @Test
    fun failedDownloadKeepsTheLocalDatabase() {
        addEntry(addSource("Work"), 40.0, time(2025, 1, 10), "first")
        // A Drive that lists a newer backup but answers its download with a server error
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        failing.createContext("/") { exchange ->
            val media = exchange.requestURI.rawQuery.orEmpty().contains("alt=media")
            // A modifiedTime in 2999 makes the listed copy newer than any local file, so sync goes
            // for the download.
            val body = if (media) "{}" else """{"files":[{"id":"1","modifiedTime":"2999-01-01T00:00:00Z"}]}"""
            exchange.responseHeaders.add("Content-Type", "application/json")
            // Only the alt=media download fails, with 500; the listing succeeds with 200.
            exchange.sendResponseHeaders(if (media) 500 else 200, body.length.toLong())
            exchange.use { it.responseBody.write(body.toByteArray()) }
        }
        failing.start()
        val service = syncSignedInAt("http://127.0.0.1:${failing.address.port}/")
        failing.stop(0)
        assertEquals(DriveSyncService.SyncState.ERROR, service.syncState.value)
        // The failed download must leave the local entry in place.
        assertEquals(listOf("first"), storedNotes())
    }

    @Test
    fun unreachableDriveEndsInError() {
        // use closes the server before sync runs, so nothing listens at that URL any more.
        val service = syncSignedInAt(DriveReplacementServer().use { it.rootUrl })
        assertEquals(DriveSyncService.SyncState.ERROR, service.syncState.value)
        assertTrue(service.statusMessage.value, service.statusMessage.value.startsWith("Sync failed"))
    }
}
