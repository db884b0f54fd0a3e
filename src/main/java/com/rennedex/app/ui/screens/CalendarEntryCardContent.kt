/*
 * Renders one income entry as the body of a calendar card: the source's colour dot, logo or emoji,
 * name and optional note on the left, then the formatted amount and a delete button. Every value
 * shown comes from the IncomeEntryWithSource passed in. The currency arrives as a Compose State,
 * so reading its value during composition redraws the card when the selected currency changes.
 * Pressing delete hands the view model and the entry to a DeleteEntryAction.
 */
package com.rennedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.rennedex.app.data.Currency
import com.rennedex.app.data.IncomeEntryWithSource
import com.rennedex.app.utils.Formatter
import com.rennedex.app.utils.rememberBase64Bitmap
import com.rennedex.app.viewmodel.DashboardViewModel

/**
 * Keeps the entry, view model and currency state as fields so the card body can be passed where a
 * ColumnScope content lambda is expected; the scope argument of invoke is not referenced in the
 * body.
 */
internal class CalendarEntryCardContent(
    private val entryWithSource: IncomeEntryWithSource,
    private val viewModel: DashboardViewModel,
    private val selectedCurrency: State<Currency>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight of 1 gives this column only the width left after the amount and the
            // delete button, so a long name or note cannot push them out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The source colour, when present, is narrowed with toInt and read as a packed
                // ARGB value; a null colour falls back to the theme's primary colour. spacedBy
                // puts 8 dp between the dot, the logo and the name.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Color indicator
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(
                                entryWithSource.source.color?.let { Color(it.toInt()) } 
                                    ?: MaterialTheme.colorScheme.primary
                            )
                    )
                    
                    // Logo or Icon
                    val logoBitmap = rememberBase64Bitmap(entryWithSource.source.logoUri)
                    // A null result from rememberBase64Bitmap means there is no usable logo, so
                    // the source's emoji is shown instead, or a briefcase when the emoji is also
                    // null.
                    if (logoBitmap != null) {
                        AsyncImage(
                            model = logoBitmap,
                            contentDescription = null,
                            modifier = Modifier
                                .size(24.dp)
                                .clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text(
                            text = entryWithSource.source.iconEmoji ?: "💼",
                            fontSize = 18.sp
                        )
                    }
                    
                    Text(
                        text = entryWithSource.source.name,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // The note is shown only when it is non-null and has at least one non-whitespace
                // character, so an empty or blank note adds no line.
                entryWithSource.entry.note?.let { note ->
                    if (note.isNotBlank()) {
                        Text(
                            text = note,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
            // The amount is passed to the formatter as stored; only the symbol comes from the
            // selected currency.
            Text(
                text = Formatter.formatCurrency(entryWithSource.entry.amount, selectedCurrency.value.symbol),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(end = 16.dp)
            )
            // The click action is rebuilt only when the view model or the entry changes, so
            // recompositions with the same pair reuse the same handler.
            IconButton(
                onClick = remember(viewModel, entryWithSource) { DeleteEntryAction(viewModel, entryWithSource) }
            ) {
                Icon(Icons.Default.Delete, contentDescription = "Delete")
            }
        }
    }
}
