/*
 * The sources and settings screen: add an income source (name, optional emoji, colour and logo),
 * the list of sources, each of which opens for editing and has a delete button, the app-lock
 * switch, the Google Drive section handed in by the app, and clearing all data after a
 * confirmation. Logos are picked as images and stored as data URIs.
 */
package com.rennedex.app.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.rennedex.app.data.IncomeSource
import com.rennedex.app.utils.AppStrings
import com.rennedex.app.utils.LocalAppStrings
import com.rennedex.app.utils.rememberBase64Bitmap
import com.rennedex.app.viewmodel.AppViewModelProvider
import com.rennedex.app.viewmodel.SettingsViewModel
import kotlinx.coroutines.launch

/**
 * These are the eight fixed choices offered by ColorChoice in both the add form and the edit
 * dialog. A circle is ringed when its colour is equal to the selected value.
 */
private val sourceColors = listOf(
    Color(0xFF4FC3F7), Color(0xFF81C784), Color(0xFFFFB74D), Color(0xFFE57373),
    Color(0xFFBA68C8), Color(0xFFFFF176), Color(0xFF4DB6AC), Color(0xFFF06292)
)

/** The colour of each circle is also its description, as #RRGGBB. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColorChoice(selected: MutableState<Color?>) {
    // Tapping the selected circle again sets the choice back to null, which keeps the colour
    // optional.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        sourceColors.forEach { color ->
            val hex = String.format("#%06X", color.toArgb() and 0xFFFFFF)
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(color)
                    .border(3.dp, if (selected.value == color) Color.White else Color.Transparent, CircleShape)
                    .clickable { selected.value = if (selected.value == color) null else color }
                    .semantics { contentDescription = hex }
            )
        }
    }
}

/** Reads a picked image into a data URI, as saveEditedSource does for an edited logo. */
private fun logoDataUri(context: Context, uri: Uri?): String? = uri?.let {
    // The whole stream is read into memory and Base64-encoded with NO_WRAP, so the data URI is one
    // unbroken string.
    try {
        // openInputStream can return null, and then the result is null. use closes the stream even
        // if reading throws.
        context.contentResolver.openInputStream(it)?.use { stream ->
            "data:image/png;base64," + Base64.encodeToString(stream.readBytes(), Base64.NO_WRAP)
        }
    } catch (e: Exception) {
        // Any failure is printed and becomes null, so the source is added without a logo instead
        // of the add failing.
        e.printStackTrace()
        null
    }
}

/** One source row: colour dot, logo or emoji, name, and the delete button. */
@Composable
internal fun SettingsSourceContent(viewModel: SettingsViewModel, source: IncomeSource, strings: AppStrings) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The stored colour is a Long with the ARGB bits in its low 32 bits. toInt restores the
        // signed Int that Color(Int) expects, and a source without a colour falls back to the
        // theme's primary colour.
        Box(Modifier.size(12.dp).clip(CircleShape).background(source.color?.let { Color(it.toInt()) } ?: MaterialTheme.colorScheme.primary))
        val logo = rememberBase64Bitmap(source.logoUri)
        // When no bitmap comes back for the logo, the emoji is shown instead, and a missing emoji
        // falls back to the briefcase.
        if (logo != null) {
            AsyncImage(
                model = logo,
                contentDescription = null,
                modifier = Modifier.padding(start = 12.dp).size(28.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(source.iconEmoji ?: "💼", modifier = Modifier.padding(start = 12.dp))
        }
        // weight(1f) gives the name all the leftover width, which pushes the delete button to the
        // end of the row.
        Text(source.name, modifier = Modifier.weight(1f).padding(start = 12.dp), color = Color.White, fontWeight = FontWeight.SemiBold)
        // The click action is remembered per view model and source, so it is rebuilt only when one
        // of them changes.
        IconButton(onClick = remember(viewModel, source) { DeleteSourceAction(viewModel, source) }) {
            // The description includes the source name, so screen readers can tell each row's
            // delete button apart.
            Icon(Icons.Default.Delete, contentDescription = "${strings.delete} ${source.name}")
        }
    }
}

/**
 * The screen owns the state of two forms: the add form, which is always visible, and the edit
 * dialog, which opens when editingSource is set. driveSection is composed inline inside the
 * security block.
 */
@Composable
fun SettingsScreen(
    driveSection: @Composable () -> Unit,
    viewModel: SettingsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val strings = LocalAppStrings.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sources by viewModel.sources.collectAsState()
    val isBiometricEnabled by viewModel.isBiometricEnabled.collectAsState()
    var newName by remember { mutableStateOf("") }
    var newEmoji by remember { mutableStateOf("") }
    // newColor is kept as a MutableState object rather than delegated, because ColorChoice reads
    // and writes the state itself.
    val newColor = remember { mutableStateOf<Color?>(null) }
    var newLogoUri by remember { mutableStateOf<Uri?>(null) }
    var showClearDialog by remember { mutableStateOf(false) }
    // A non-null value opens the edit dialog. The same value keys the LaunchedEffect below.
    val editingSource = remember { mutableStateOf<IncomeSource?>(null) }
    val editSourceName = remember { mutableStateOf("") }
    val editSourceEmoji = remember { mutableStateOf("") }
    // Typed Any? rather than Uri. The edit picker writes a Uri here only when an image was
    // actually chosen.
    val editSourceLogoUri = remember { mutableStateOf<Any?>(null) }
    val selectedEditColor = remember { mutableStateOf<Color?>(null) }
    // The dialog treats 0 as ready, with save enabled. 1 replaces the save label with an ellipsis,
    // and any non-zero value keeps the button disabled.
    val saveStatus = remember { mutableStateOf(0) }
    // GetContent returns null when the picker is cancelled, which clears any earlier pick for the
    // new source.
    val newLogoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { newLogoUri = it }
    // A cancelled pick is ignored here, so the logo already held for the edit stays.
    val editLogoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) editSourceLogoUri.value = uri
    }
    // Keyed on the source being edited, so syncEditFields runs again each time a different source,
    // or none, is chosen.
    LaunchedEffect(editingSource.value) {
        syncEditFields(editingSource, editSourceName, editSourceEmoji, editSourceLogoUri, selectedEditColor)
    }

    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(strings.addSource, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text(strings.sourceName) }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = newEmoji, onValueChange = { newEmoji = it }, label = { Text(strings.emojiOptional) }, modifier = Modifier.fillMaxWidth())
                Text(strings.colorOptional, style = MaterialTheme.typography.bodySmall)
                ColorChoice(newColor)
                // The label gains a tick once an image has been picked for the new source.
                OutlinedButton(onClick = { newLogoLauncher.launch("image/*") }) { Text(if (newLogoUri == null) "Logo" else "Logo ✓") }
                Button(
                    onClick = {
                        if (newName.isNotBlank()) {
                            // Only a non-blank name adds a source. The name and emoji are trimmed,
                            // and a blank emoji becomes null. The colour is widened to a Long and
                            // masked with 0xFFFFFFFFL so the value is never negative. For example,
                            // an ARGB Int of -1 becomes 4294967295, and toInt turns it back into
                            // -1 when the row is drawn.
                            viewModel.addSource(
                                newName.trim(),
                                newColor.value?.toArgb()?.toLong()?.let { it and 0xFFFFFFFFL },
                                newEmoji.trim().ifBlank { null },
                                logoDataUri(context, newLogoUri)
                            )
                            // The form is reset only after a successful add; a blank name leaves
                            // everything as typed.
                            newName = ""; newEmoji = ""; newColor.value = null; newLogoUri = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(strings.addSource) }
                // This heading introduces the list of sources that follows, labelled with
                // strings.settings.
                Text(strings.settings, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            }
        }
        // Keys come from each source's id, so rows keep their identity when sources are added,
        // removed or reordered.
        items(
            count = sources.size,
            key = LazyItemKey({ (it as IncomeSource).id }, sources),
            contentType = LazyItemContentType(NullContentType, sources)
        ) { index -> SettingsSourceItem(sources, editingSource, viewModel, strings)(this, index) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                Text(strings.security, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(strings.appLock)
                        Text(strings.appLockDescription, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.6f))
                    }
                    // The switch shows the flow's value, so it flips only once setBiometricEnabled
                    // is reflected in isBiometricEnabled.
                    Switch(checked = isBiometricEnabled, onCheckedChange = { viewModel.setBiometricEnabled(it) })
                }
                driveSection()
                Button(
                    onClick = { showClearDialog = true },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                ) { Text(strings.clearAllData) }
            }
        }
    }

    // Dismissing the dialog or pressing cancel sets editingSource to null, which closes the dialog
    // and also restarts the sync effect.
    if (editingSource.value != null) {
        AlertDialog(
            onDismissRequest = { editingSource.value = null },
            title = { Text(strings.edit) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = editSourceName.value, onValueChange = { editSourceName.value = it }, label = { Text(strings.sourceName) })
                    OutlinedTextField(value = editSourceEmoji.value, onValueChange = { editSourceEmoji.value = it }, label = { Text(strings.emojiOptional) })
                    Text(strings.chooseColor, style = MaterialTheme.typography.bodySmall)
                    ColorChoice(selectedEditColor)
                    OutlinedButton(onClick = { editLogoLauncher.launch("image/*") }) { Text("Logo") }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = saveStatus.value == 0 && editSourceName.value.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // The save runs in the remembered scope, which is cancelled if the
                            // screen leaves composition. The button stays disabled whenever
                            // saveStatus is not 0.
                            saveEditedSource(viewModel, saveStatus, editSourceLogoUri, context, editingSource, editSourceName, selectedEditColor, editSourceEmoji)
                        }
                    }
                ) { Text(if (saveStatus.value == 1) "…" else strings.save) }
            },
            dismissButton = { TextButton(onClick = { editingSource.value = null }) { Text(strings.cancel) } }
        )
    }

    // clearAllData is reached only through this confirm button. It empties both sources and
    // entries.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text(strings.clearAllData) },
            text = { Text(strings.areYouSureDeleteData) },
            confirmButton = { TextButton(onClick = { viewModel.clearAllData(); showClearDialog = false }) { Text(strings.confirm) } },
            dismissButton = { TextButton(onClick = { showClearDialog = false }) { Text(strings.cancel) } }
        )
    }
}
