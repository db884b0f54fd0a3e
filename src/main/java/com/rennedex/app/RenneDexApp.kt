/*
 * The app's main composable. It gives the screens the text bundle of the selected language, shows
 * only the lock screen while the app is locked, and otherwise the top bar (currency, language and
 * export), the bottom navigation between the screens, and the add-income button. The Drive
 * section shown in the sources screen lives here too, with the sync that runs on start.
 */
package com.rennedex.app

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.rennedex.app.data.DriveSyncService
import com.rennedex.app.ui.screens.AddEntryScreen
import com.rennedex.app.ui.screens.CalendarScreen
import com.rennedex.app.ui.screens.DashboardScreen
import com.rennedex.app.ui.screens.HistoryScreen
import com.rennedex.app.ui.screens.ReportsScreen
import com.rennedex.app.ui.screens.SettingsScreen
import com.rennedex.app.utils.LocalAppStrings
import com.rennedex.app.utils.englishStrings
import com.rennedex.app.utils.greekStrings
import com.rennedex.app.viewmodel.AppViewModel
import com.rennedex.app.viewmodel.AppViewModelProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Takes the lock state from its caller. While isUnlocked is false only LockScreen is composed, and
 * it reports a successful unlock through onUnlock, which leaves the caller to flip isUnlocked. The
 * view model, the string bundle, the Drive service and the startup sync are set up before the lock
 * check, so they exist whether or not the app is locked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RenneDexApp(isUnlocked: Boolean, onUnlock: () -> Unit) {
    val appViewModel: AppViewModel = viewModel(factory = AppViewModelProvider.Factory)
    val language by appViewModel.selectedLanguage.collectAsState()
    // Any value other than "en" selects greekStrings, so an unknown or unset language shows Greek.
    val strings = if (language == "en") englishStrings else greekStrings
    val context = LocalContext.current
    // Built once from the application context, so the service holds no reference to the activity.
    // The startup sync and the Drive section in settings share this one instance and its state
    // flows.
    val driveSyncService = remember { DriveSyncService(context.applicationContext) }
    // Sync once at start when an account is already signed in
    LaunchedEffect(Unit) { autoSync(driveSyncService) }

    // The provider wraps the lock screen as well, so LockScreen and every screen below read the
    // same bundle from LocalAppStrings.
    CompositionLocalProvider(LocalAppStrings provides strings) {
        if (!isUnlocked) {
            LockScreen(onUnlock)
            // Returning here means none of the state below exists while locked. After a lock and
            // unlock it is created fresh, so rememberSaveable starts again on the dashboard and an
            // open export dialog is gone.
            return@CompositionLocalProvider
        }
        // These are kept as State objects rather than read through by, because the export
        // callbacks receive them whole and read their values when the export runs.
        val selectedCurrency = appViewModel.selectedCurrency.collectAsState()
        // Both lists are empty until the first emission, and that includes the values handed to an
        // early export.
        val allEntries = appViewModel.allEntries.collectAsState(initial = emptyList())
        val allSources = appViewModel.allSources.collectAsState(initial = emptyList())
        // This route must match the keys in screens and the branches of the when below.
        // rememberSaveable keeps the chosen screen across configuration changes.
        var currentScreen by rememberSaveable { mutableStateOf("dashboard") }
        // This uses plain remember, so the export dialog closes on a configuration change.
        var showExportDialog by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // CreateDocument lets the user choose where the file goes. The URI is null when the picker
        // is cancelled, and then nothing is exported. The work runs on Dispatchers.IO in the
        // composition's scope, which is cancelled if this part leaves composition, for example
        // when the app locks.
        val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
            if (uri != null) scope.launch(Dispatchers.IO) { exportPdf(context, uri, strings, allEntries, allSources, selectedCurrency) }
        }
        // The CSV export gets the entries and the currency but not the source list.
        val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
            if (uri != null) scope.launch(Dispatchers.IO) { exportCsv(context, uri, strings, allEntries, selectedCurrency) }
        }
        // "addEntry" is not listed here, so no navigation item shows as selected on the add
        // screen, and that screen is reached only through the floating button.
        val screens = listOf(
            Triple("dashboard", strings.dashboard, Icons.Default.Home),
            Triple("calendar", strings.calendar, Icons.Default.CalendarMonth),
            Triple("history", strings.history, Icons.Default.List),
            Triple("reports", strings.reports, Icons.Default.BarChart),
            Triple("settings", strings.settings, Icons.Default.Settings)
        )

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("RenneDex", fontWeight = FontWeight.Bold) },
                    actions = {
                        TextButton(onClick = { appViewModel.toggleCurrency() }) { Text(selectedCurrency.value.name) }
                        TextButton(onClick = { appViewModel.toggleLanguage() }) { Text(strings.changeLanguage) }
                        IconButton(onClick = { showExportDialog = true }) { Icon(Icons.Default.Share, contentDescription = strings.export) }
                    }
                )
            },
            bottomBar = {
                NavigationBar {
                    screens.forEach { (route, label, icon) ->
                        NavigationBarItem(
                            selected = currentScreen == route,
                            onClick = { currentScreen = route },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(label, maxLines = 1) }
                        )
                    }
                }
            },
            floatingActionButton = {
                if (currentScreen != "addEntry") {
                    // This replaces the current screen. AddEntryScreen's onDone always returns to
                    // the dashboard, not to the screen it was opened from.
                    FloatingActionButton(onClick = { currentScreen = "addEntry" }) {
                        Icon(Icons.Default.Add, contentDescription = strings.addIncome)
                    }
                }
            }
        ) { padding ->
            Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                // Any route that matches no branch, "dashboard" included, falls through to
                // DashboardScreen.
                when (currentScreen) {
                    "calendar" -> CalendarScreen()
                    "history" -> HistoryScreen()
                    "reports" -> ReportsScreen()
                    "settings" -> SettingsScreen(driveSection = { DriveSyncSection(driveSyncService) })
                    "addEntry" -> AddEntryScreen(onDone = { currentScreen = "dashboard" })
                    else -> DashboardScreen()
                }
            }
        }

        if (showExportDialog) {
            // The dialog has no confirm action. Each export button in its body closes the dialog
            // and then starts its own file picker.
            AlertDialog(
                onDismissRequest = { showExportDialog = false },
                title = { Text(strings.export) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(strings.exportDescription)
                        // The file name is only a suggestion; the document picker lets the user
                        // change it.
                        Button(onClick = { showExportDialog = false; pdfLauncher.launch("RenneDex_Report.pdf") }, modifier = Modifier.fillMaxWidth()) {
                            Text(strings.exportPdf)
                        }
                        Text(strings.exportPdfDesc, style = MaterialTheme.typography.bodySmall)
                        Button(onClick = { showExportDialog = false; csvLauncher.launch("RenneDex_Report.csv") }, modifier = Modifier.fillMaxWidth()) {
                            Text(strings.exportCsv)
                        }
                        Text(strings.exportCsvDesc, style = MaterialTheme.typography.bodySmall)
                    }
                },
                confirmButton = {},
                dismissButton = { TextButton(onClick = { showExportDialog = false }) { Text(strings.cancel) } }
            )
        }
    }
}

/**
 * Shown alone while the app is locked. It opens the biometric prompt at once and again from its
 * button; a successful authentication calls onUnlock.
 */
@Composable
private fun LockScreen(onUnlock: () -> Unit) {
    val strings = LocalAppStrings.current
    val context = LocalContext.current
    // The cast assumes the application class is RenneDexApplication. The setting is collected as
    // state, so a change restarts the effect below.
    val isBiometricEnabled = (context.applicationContext as RenneDexApplication).securityPrefs.isBiometricEnabled.collectAsState()
    // Keyed on strings, so a language switch rebuilds the prompt texts. The effect below and the
    // button both use this one lambda.
    val authenticate = remember(strings) {
        {
            // BiometricPrompt needs a FragmentActivity, so this cast holds only when the
            // composition's context is such an activity.
            val activity = context as FragmentActivity
            // Callbacks run on the main thread. Only success is handled: an error, a failed match
            // or a cancel leaves the screen locked until the button is pressed.
            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onUnlock()
                }
            })
            // Because DEVICE_CREDENTIAL is not among the authenticators, the builder requires a
            // negative button text, and there is no PIN or pattern fallback.
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(strings.unlockApp)
                    .setSubtitle(strings.authenticateToUnlock)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    .setNegativeButtonText(strings.cancel)
                    .build()
            )
        }
    }
    // Keyed on the setting's value, so this runs on first composition and again each time the
    // setting changes.
    LaunchedEffect(isBiometricEnabled.value) {
        unlockIfBiometricDisabled(isBiometricEnabled, onUnlock)
        // The prompt opens on its own only while the setting is on. The helper above receives the
        // State itself, not its value.
        if (isBiometricEnabled.value) authenticate()
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
            Text(strings.unlockApp, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(16.dp))
            // The same lambda serves as a retry after a cancel or an error.
            Button(onClick = authenticate) { Text(strings.authenticateToUnlock) }
        }
    }
}

/**
 * Google Drive backup: sign in (which syncs at once), sync now, sign out, and the account and the
 * last sync status.
 */
@Composable
fun DriveSyncSection(driveSyncService: DriveSyncService) {
    val strings = LocalAppStrings.current
    val scope = rememberCoroutineScope()
    // The email is read once, when the section is first composed, and then kept locally. It
    // changes only after a successful sign-in here or inside the sign-out callback, not when the
    // account changes elsewhere.
    var email by remember { mutableStateOf(driveSyncService.getSignedInUserEmail()) }
    val syncState by driveSyncService.syncState.collectAsState()
    val statusMessage by driveSyncService.statusMessage.collectAsState()
    // Both a RESULT_OK result and a successful sign-in task are needed. A cancelled or failed
    // sign-in leaves email and the sync state unchanged.
    val signInLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && GoogleSignIn.getSignedInAccountFromIntent(result.data).isSuccessful) {
            email = driveSyncService.getSignedInUserEmail()
            // The coroutine belongs to this section's composition scope.
            scope.launch { syncAfterSignIn(driveSyncService) }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(strings.googleDriveSync, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(strings.googleDriveSyncDesc, style = MaterialTheme.typography.bodySmall)
        if (email == null) {
            // The intent comes from the service, and its result arrives in signInLauncher above.
            Button(onClick = { signInLauncher.launch(driveSyncService.signInIntent) }) { Text(strings.signInWithGoogle) }
        } else {
            Text("${strings.connectedAs} $email")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { scope.launch { syncDrive(driveSyncService) } }) { Text(strings.syncNow) }
                // email is cleared only inside the callback given to signOut, so the sign-in
                // button comes back when the service calls it.
                OutlinedButton(onClick = { driveSyncService.signOut { email = null } }) { Text(strings.signOut) }
            }
        }
        if (statusMessage.isNotEmpty()) {
            // This line shows only while the service has a non-empty message. syncState is printed
            // in its string form, in parentheses.
            Text("${strings.syncStatus} $statusMessage ($syncState)", style = MaterialTheme.typography.bodySmall)
        }
    }
}
