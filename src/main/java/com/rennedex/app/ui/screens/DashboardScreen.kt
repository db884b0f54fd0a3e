/*
 * Builds the earnings dashboard: a month selector, an all-time total card, a selected-month card
 * with the change against the previous month, a per-source donut chart with a legend, and a
 * monthly bar chart. DashboardScreen collects every figure it shows from DashboardViewModel flows.
 * Its arrow buttons call back into the view model, so the displayed month only changes there. The
 * donut chart and the legend share one progress value and one colour rule, so a slice and the
 * legend entry at the same index match. DonutChart, LegendItem and BarChart draw only what they
 * are passed and hold no data of their own.
 */
package com.rennedex.app.ui.screens

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.rennedex.app.utils.Formatter
import com.rennedex.app.utils.LocalAppStrings
import com.rennedex.app.utils.rememberBase64Bitmap
import com.rennedex.app.viewmodel.AppViewModelProvider
import com.rennedex.app.viewmodel.DashboardViewModel
import com.rennedex.app.viewmodel.MonthData
import com.rennedex.app.viewmodel.SourceBreakdown
import java.text.SimpleDateFormat
import kotlinx.coroutines.delay

/**
 * Screen entry point; the default view model comes from the app factory, so callers normally pass
 * nothing. Each card fades and slides in on its own delay, and the figures animate toward their
 * latest values.
 */
@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val strings = LocalAppStrings.current
    // Each collected value re-composes the screen when the view model emits, so every derived
    // value below is recomputed from the latest state.
    val selectedMonth by viewModel.selectedMonth.collectAsState()
    val totalEarnings by viewModel.selectedMonthEarnings.collectAsState()
    val prevEarnings by viewModel.previousMonthEarnings.collectAsState()
    val breakdownData by viewModel.breakdownBySource.collectAsState()
    val allTimeBreakdownData by viewModel.allTimeBreakdownBySource.collectAsState()
    val allTimeEarnings by viewModel.allTimeEarnings.collectAsState()
    val currency by viewModel.selectedCurrency.collectAsState()
    val thisYearMonthlyData by viewModel.thisYearMonthlyEarnings.collectAsState()

    // Re-formatted only when the selected month or the string locale changes. The first letter is
    // upper-cased because some locales produce lower-case month names, e.g. "janvier 2024" becomes
    // "Janvier 2024".
    val monthStr = remember(selectedMonth, strings.locale) {
        val sdf = SimpleDateFormat("MMMM yyyy", strings.locale)
        sdf.format(selectedMonth.time).replaceFirstChar { it.uppercase() }
    }

    // Animation for numbers
    val animatedThisMonthEarnings by animateFloatAsState(
        targetValue = totalEarnings.toFloat(),
        animationSpec = tween(durationMillis = 1500, easing = FastOutSlowInEasing)
    )

    // Same spec as the monthly figure, so both totals count from their old value to the new one
    // over 1.5 s whenever the view model emits a new amount.
    val animatedAllTimeEarnings by animateFloatAsState(
        targetValue = allTimeEarnings.toFloat(),
        animationSpec = tween(durationMillis = 1500, easing = FastOutSlowInEasing)
    )

    // Animate the donut chart sweep
    var chartAnimationTarget by remember { mutableStateOf(0f) }
    // Keyed on the all-time breakdown, so each new list replays the sweep. The target is forced to
    // 0, then set to 1 after 50 ms, so the animation heads back toward empty before growing again;
    // without the pause the second write would land before the first is observed.
    LaunchedEffect(allTimeBreakdownData) {
        chartAnimationTarget = 0f
        delay(50)
        chartAnimationTarget = 1f
    }

    // Shared by the donut slices and the legend amounts, so both grow together from 0 to 1.
    val chartProgress by animateFloatAsState(
        targetValue = chartAnimationTarget,
        animationSpec = tween(durationMillis = 1500, easing = FastOutSlowInEasing)
    )

    // A previous month of exactly 0 has no ratio, so any earnings count as +100% and none as 0%.
    // Otherwise it is the relative change, e.g. previous 200 and current 150 give (150 - 200) /
    // 200 * 100 = -25.0.
    val percentChange = if (prevEarnings == 0.0) {
        if (totalEarnings > 0.0) 100.0 else 0.0
    } else {
        ((totalEarnings - prevEarnings) / prevEarnings) * 100.0
    }
    // Zero change counts as positive and shows the up arrow and the positive colour.
    val isPositive = percentChange >= 0
    // Holds the absolute value only; the sign is added by the arrow text below. String.format
    // without a locale uses the device default, not strings.locale, for the decimal separator.
    val percentStr = String.format("%.1f%%", Math.abs(percentChange))

    // Staggered entry animations
    var animateVisible by remember { mutableStateOf(false) }
    // Runs once when the screen enters composition. animateVisible flips from false to true after
    // the first frame, so the four card animations below start from hidden and offset.
    LaunchedEffect(Unit) {
        animateVisible = true
    }

    // The four alpha/offset pairs differ only in their start delay (50, 150, 250 and 350 ms), so
    // the cards appear top to bottom in sequence.
    val alpha1 by animateFloatAsState(
        targetValue = if (animateVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 500, delayMillis = 50, easing = LinearOutSlowInEasing)
    )
    val offsetY1 by animateDpAsState(
        targetValue = if (animateVisible) 0.dp else 24.dp,
        animationSpec = tween(durationMillis = 500, delayMillis = 50, easing = LinearOutSlowInEasing)
    )

    val alpha2 by animateFloatAsState(
        targetValue = if (animateVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 500, delayMillis = 150, easing = LinearOutSlowInEasing)
    )
    val offsetY2 by animateDpAsState(
        targetValue = if (animateVisible) 0.dp else 24.dp,
        animationSpec = tween(durationMillis = 500, delayMillis = 150, easing = LinearOutSlowInEasing)
    )

    val alpha3 by animateFloatAsState(
        targetValue = if (animateVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 500, delayMillis = 250, easing = LinearOutSlowInEasing)
    )
    val offsetY3 by animateDpAsState(
        targetValue = if (animateVisible) 0.dp else 24.dp,
        animationSpec = tween(durationMillis = 500, delayMillis = 250, easing = LinearOutSlowInEasing)
    )

    val alpha4 by animateFloatAsState(
        targetValue = if (animateVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 500, delayMillis = 350, easing = LinearOutSlowInEasing)
    )
    // The last pair drives the bar chart card and finishes 850 ms after the flag flips (350 ms
    // delay plus 500 ms duration).
    val offsetY4 by animateDpAsState(
        targetValue = if (animateVisible) 0.dp else 24.dp,
        animationSpec = tween(durationMillis = 500, delayMillis = 350, easing = LinearOutSlowInEasing)
    )

    // Padding is applied before verticalScroll, so the 16 dp side margins stay fixed while the
    // content scrolls inside them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        // Month Selector
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The view model owns month navigation; the label and the monthly figures update when
            // its flows emit the new month.
            IconButton(onClick = { viewModel.previousMonth() }) {
                Icon(
                    imageVector = Icons.Default.ChevronLeft,
                    contentDescription = "Previous Month",
                    tint = MaterialTheme.colorScheme.onBackground
                )
            }

            Text(
                text = monthStr,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp
            )

            IconButton(onClick = { viewModel.nextMonth() }) {
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = "Next Month",
                    tint = MaterialTheme.colorScheme.onBackground
                )
            }
        }

        // All Time Earnings Card
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // Set inside graphicsLayer so the fade and slide change only drawing, not
                    // layout; the Dp offset is converted to pixels for translationY.
                    alpha = alpha1
                    translationY = offsetY1.toPx()
                },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            Column(
                modifier = Modifier
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.totalEarnings.uppercase(),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Formats the animated float, so the text passes through intermediate amounts
                // during the 1.5 s count-up.
                Text(
                    text = Formatter.formatCurrency(animatedAllTimeEarnings.toDouble(), currency.symbol),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // This Month Earnings Card
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    alpha = alpha2
                    translationY = offsetY2.toPx()
                },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Column(
                modifier = Modifier
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.totalThisMonth.uppercase(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Shows the selected month's animated total, which moves whenever previousMonth or
                // nextMonth changes the month.
                Text(
                    text = Formatter.formatCurrency(animatedThisMonthEarnings.toDouble(), currency.symbol),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))

                // Percentage change
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Supplies the sign that percentStr lacks, e.g. -25.0 renders as "↓ -25.0%"
                    // and 12.5 as "↑ +12.5%".
                    val arrowIcon = if (isPositive) "↑ +" else "↓ -"
                    Text(
                        text = "$arrowIcon$percentStr",
                        color = if (isPositive) Color(0xFF1AD5AD) else MaterialTheme.colorScheme.error,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = strings.vsPreviousMonth,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
            }
        }

        // Breakdown By Source Card (Animated Donut Chart + Legend)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    alpha = alpha3
                    translationY = offsetY3.toPx()
                },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Column(
                modifier = Modifier
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.breakdownBySource,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(16.dp))
                // This card is built from the all-time breakdown and the all-time total, so it
                // does not change with the selected month.
                if (allTimeBreakdownData.isEmpty()) {
                    Text(
                        text = strings.noEntries,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    // The chart has a fixed 120 dp size; the legend takes the rest of the row
                    // after a 24 dp gap.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Donut Chart Panel
                        DonutChart(
                            modifier = Modifier.size(120.dp),
                            breakdown = allTimeBreakdownData,
                            total = allTimeEarnings,
                            progress = chartProgress,
                            currencySymbol = currency.symbol,
                            totalBalanceLabel = strings.totalBalance
                        )

                        Spacer(modifier = Modifier.width(24.dp))

                        // Legend Panel
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The legend lists at most the first four sources, while the donut
                            // draws every source.
                            val itemsToShow = allTimeBreakdownData.take(4)
                            val colorPalette = listOf(
                                MaterialTheme.colorScheme.primary,
                                MaterialTheme.colorScheme.secondary,
                                MaterialTheme.colorScheme.tertiary,
                                Color(0xFFE056FD)
                            )

                            // A source's stored colour wins; otherwise the palette is picked by
                            // index modulo 4, the same rule DonutChart uses, so legend dots match
                            // slices. A fifth uncoloured source would reuse the first palette
                            // colour.
                            itemsToShow.forEachIndexed { index, item ->
                                val color = item.color?.let { Color(it.toInt()) } ?: colorPalette[index % colorPalette.size]
                                // The amount is scaled by chartProgress, so it counts up in step
                                // with the donut sweep and reaches the full total when the sweep
                                // completes.
                                LegendItem(
                                    color = color,
                                    title = item.sourceName,
                                    amount = Formatter.formatCurrency(item.total * chartProgress.toDouble(), currency.symbol),
                                    logoUri = item.logoUri,
                                    iconEmoji = item.iconEmoji
                                )
                            }
                        }
                    }
                }
            }
        }

        // Monthly Earnings Card (Animated Bar Chart)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(240.dp)
                .graphicsLayer {
                    alpha = alpha4
                    translationY = offsetY4.toPx()
                },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Column(
                modifier = Modifier
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.monthlyEarnings,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(16.dp))

                // Only show empty state if every month is empty
                val isAllEmpty = thisYearMonthlyData.all { it.total == 0.0 }

                // Bar Chart Area
                if (isAllEmpty) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = strings.noData,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                } else {
                    // isAllEmpty is also true for an empty list, so the chart branch only runs
                    // with at least one month and one non-zero total. The Box scrolls horizontally
                    // when the chart is wider than the card.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .horizontalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopStart
                    ) {
                        val itemWidth = 60
                        // Each month gets 60 dp with a 300 dp minimum, e.g. six months give 360 dp
                        // and three months 300 dp.
                        val requiredWidth = (itemWidth * thisYearMonthlyData.size).coerceAtLeast(300).dp
                        BarChart(
                            modifier = Modifier
                                .fillMaxHeight()
                                .width(requiredWidth),
                            monthlyData = thisYearMonthlyData
                        )
                    }
                }
            }
        }

        // Trailing space keeps the last card from ending flush with the bottom of the scroll area.
        Spacer(modifier = Modifier.height(80.dp))
    }
}

/**
 * Draws a ring chart with a faint full-circle track and one coloured arc per source, each sized by
 * its share of total and scaled by progress. The centre of the Box is left empty.
 */
@Composable
fun DonutChart(
    modifier: Modifier = Modifier,
    breakdown: List<SourceBreakdown>,
    total: Double,
    progress: Float,
    currencySymbol: String,
    totalBalanceLabel: String
) {
    val onSurfaceVariantColor = MaterialTheme.colorScheme.onSurfaceVariant
    val colorPalette = listOf(
        MaterialTheme.colorScheme.primary,
        MaterialTheme.colorScheme.secondary,
        MaterialTheme.colorScheme.tertiary,
        Color(0xFFE056FD)
    )

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // No size or offset is given to drawArc, so every arc uses the whole canvas as its
            // bounds, with a 24 dp stroke.
            val strokeWidth = 24.dp.toPx()
            
            // Draw track background
            drawArc(
                color = onSurfaceVariantColor.copy(alpha = 0.2f),
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                style = Stroke(width = strokeWidth)
            )
            
            // In Compose, angles are measured clockwise from the positive x-axis, so -90 starts
            // the first slice at the top.
            var startAngle = -90f
            val fullCircle = 360f
            
            breakdown.forEachIndexed { index, item ->
                val percentage = if (total > 0.0) (item.total / total).toFloat() else 0f
                // For example, with a total of 100, sources of 75 and 25, and progress 0.5, the
                // first slice sweeps 270 * 0.5 = 135 degrees from -90. The second sweeps 45
                // degrees from 180.
                val sweepAngle = percentage * fullCircle * progress
                val sliceColor = item.color?.let { Color(it.toInt()) } ?: colorPalette[index % colorPalette.size]
                
                // Zero-width arcs are skipped, because a round cap would still paint a dot at the
                // start angle.
                if (sweepAngle > 0f) {
                    drawArc(
                        color = sliceColor,
                        startAngle = startAngle,
                        sweepAngle = sweepAngle,
                        useCenter = false,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                }
                
                // The angle advances by the full share, not the animated sweep, so each slice
                // grows from its final start position instead of the slices sliding around the
                // ring.
                startAngle += percentage * fullCircle
            }
        }
    }
}

/**
 * One legend row: a 10 dp colour dot, then a logo or emoji, then the source name above its
 * formatted amount.
 */
@Composable
fun LegendItem(color: Color, title: String, amount: String, logoUri: String? = null, iconEmoji: String? = null) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(color, RoundedCornerShape(50))
        )
        // The logo image is shown only when rememberBase64Bitmap returns a value. Its result is
        // passed to AsyncImage as the model and cropped into a 16 dp rounded square.
        val logoImage = rememberBase64Bitmap(logoUri)
        if (logoImage != null) {
            AsyncImage(
                model = logoImage,
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            // Without a logo image, the source's emoji is shown, and the briefcase emoji if that
            // is also null.
            Text(
                text = iconEmoji ?: "💼",
                fontSize = 12.sp
            )
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp
            )
            Text(
                text = amount,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Draws one rounded bar per month, scaled against the largest monthly total, with the month name
 * centred under each bar. The layout divides the canvas width evenly among the months.
 */
@Composable
fun BarChart(
    modifier: Modifier = Modifier,
    monthlyData: List<MonthData>
) {
    // Multiplies every bar height below; it grows from 0 to 1 once the chart is first shown.
    var chartShown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { chartShown = true }
    val animationProgress by animateFloatAsState(
        targetValue = if (chartShown) 1f else 0f,
        animationSpec = tween(
            durationMillis = 1500,
            easing = FastOutSlowInEasing
        )
    )

    val primaryColor = MaterialTheme.colorScheme.primary
    // The scale uses the largest monthly total. An empty list falls back to 1.0, and an all-zero
    // list is forced to 1.0 by the next line, so the division below never divides by zero.
    val maxTotalForScale = monthlyData.maxOfOrNull { it.total } ?: 1.0
    val safeMaxTotal = if (maxTotalForScale == 0.0) 1.0 else maxTotalForScale
    val onSurfaceVariantColor = MaterialTheme.colorScheme.onSurfaceVariant

    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        // Each month gets a slot of 1.5 bar widths (the bar plus half a bar of spacing), so the
        // slots fill the width exactly. For example, 360 px and 6 months give bars 40 px wide,
        // spacing 20 px, and bar i starting at i * 60 + 10.
        val barWidth = width / (monthlyData.size * 1.5f)
        val spacing = barWidth * 0.5f
        val paddingBottom = 16.dp.toPx()
        // The bottom 16 dp is kept for labels and 8 dp at the top as headroom, so the tallest bar
        // reaches to 8 dp below the top edge.
        val maxBarHeight = height - paddingBottom - 8.dp.toPx()
        
        // A platform Paint is needed because the labels are drawn on the native canvas. It is
        // rebuilt on each draw with the theme colour converted to ARGB.
        val textPaint = Paint().apply {
            color = onSurfaceVariantColor.toArgb()
            textSize = 9.sp.toPx()
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        monthlyData.forEachIndexed { index, month ->
            val left = index * (barWidth + spacing) + spacing / 2
            // The ratio to the largest month puts the top month at fraction 1.0, e.g. 50 against a
            // maximum of 200 gives a quarter of maxBarHeight.
            val barHeightFraction = (month.total / safeMaxTotal).toFloat()
            val barHeight = barHeightFraction * maxBarHeight * animationProgress
            // Bars grow upward from a baseline 16 dp above the bottom, so top is the baseline
            // minus the bar height.
            val top = height - paddingBottom - barHeight

            // Months with no earnings draw no bar but still get their label, so every slot stays
            // labelled.
            if (barHeight > 0f) {
                drawRoundRect(
                    color = primaryColor,
                    topLeft = Offset(left, top),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(barWidth / 4)
                )
            }

            // The label is centred on its bar's slot, with its baseline 2 dp above the canvas
            // bottom inside the reserved 16 dp strip.
            drawContext.canvas.nativeCanvas.drawText(
                month.monthName,
                left + barWidth / 2f,
                height - 2.dp.toPx(),
                textPaint
            )
        }
    }
}
