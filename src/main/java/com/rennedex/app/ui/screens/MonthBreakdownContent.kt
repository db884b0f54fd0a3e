/*
 * Draws the per-source breakdown of a single month report inside an animated-visibility block. It
 * starts with a faint divider, then shows one row per source with a colour dot, a logo or emoji,
 * the source name and its total. Colours come from each source or from the theme. The amount
 * symbol comes from a shared currency State, which is read during composition. Changing the
 * selected currency therefore redraws every total with the new symbol, with no other call needed.
 */
package com.rennedex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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
import com.rennedex.app.utils.Formatter
import com.rennedex.app.utils.rememberBase64Bitmap
import com.rennedex.app.viewmodel.MonthReportData

internal class MonthBreakdownContent(
    private val monthReport: MonthReportData,
    private val selectedCurrency: State<Currency>,
) {
    /**
     * Content is an extension on AnimatedVisibilityScope, so it can only be called from inside
     * that scope, such as an AnimatedVisibility content lambda.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        val sourceBreakdown = monthReport.sourceBreakdown
        Column(
            modifier = Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // At 5% white, the divider separates the breakdown from whatever is drawn above this
            // column.
            HorizontalDivider(color = Color.White.copy(alpha = 0.05f))
            Spacer(Modifier.height(4.dp))
            // If sourceBreakdown is empty, only the divider and the spacer are shown.
            sourceBreakdown.forEach { breakdown ->
                // Stored colour is an ARGB value; fall back to the theme's primary colour
                val srcColor = breakdown.color?.let { Color(it.toInt()) } ?: MaterialTheme.colorScheme.primary
                // SpaceBetween keeps the dot, logo and name group at the start and pushes the
                // amount to the far edge of the full-width row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(srcColor))
                        // A null result here sends the row to the emoji branch, so a missing or
                        // undecodable logo still shows an icon.
                        val logoBitmap = rememberBase64Bitmap(breakdown.logoUri)
                        if (logoBitmap != null) {
                            // The bitmap is cropped to an 18dp rounded square, which keeps logos
                            // of any aspect ratio the same size as their neighbours.
                            AsyncImage(
                                model = logoBitmap,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp).clip(RoundedCornerShape(5.dp)),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            // The source's own emoji is used first, and the briefcase is shown
                            // only when iconEmoji is null.
                            Text(breakdown.iconEmoji ?: "💼", fontSize = 14.sp)
                        }
                        Text(
                            breakdown.sourceName,
                            color = Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // Reading selectedCurrency.value here subscribes this text to the State, so
                    // only the symbol changes while breakdown.total stays as stored.
                    Text(
                        Formatter.formatCurrency(breakdown.total, selectedCurrency.value.symbol),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }

}
