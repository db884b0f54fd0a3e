/*
 * Turns a list of income entries into either a multi-page PDF report or a CSV file, written to an
 * OutputStream the caller supplies. The PDF method draws a fixed-layout summary page (header,
 * three stat cards, a donut chart with a legend, a six-month bar chart and a per-source table),
 * then spreads the entries, newest first, over table pages of 22 rows each. It reuses two Paint
 * objects throughout, so each drawText depends on the color, size, typeface and alignment set just
 * before it. The CSV method writes a byte order mark, a header row and one row per entry, newest
 * first. Totals and formatted amounts come from Formatter.formatCurrency with the symbol of the
 * given Currency.
 */
package com.rennedex.app.utils

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.rennedex.app.data.Currency
import com.rennedex.app.data.IncomeEntryWithSource
import com.rennedex.app.data.IncomeSource
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds no state between calls, because every call builds its own document, paints and formatters.
 */
object ExportHelper {

    @Throws(IOException::class)
    fun generatePdf(
        outputStream: OutputStream,
        entries: List<IncomeEntryWithSource>,
        sources: List<IncomeSource>,
        currency: Currency,
        strings: AppStrings
    ) {
        // A PdfDocument allows only one open page at a time, so each startPage must be matched by
        // finishPage before the next page starts or writeTo is called.
        val pdfDocument = PdfDocument()
        // Initialize your Paint objects
        val paint = Paint()
        // Later sections change this paint's color, size, typeface and alignment, so every section
        // sets each attribute it relies on instead of assuming an earlier value.
        val textPaint = Paint().apply {
            isAntiAlias = true
            color = Color.BLACK
        }

        // A page of 595 by 842 points is A4 size, and every coordinate below assumes that width
        // and height.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas

        val margin = 40f
        // Gives the usable width between the margins: 595 - 80 = 515.
        val colW = 595f - 2 * margin

        // --- Header (Page 1) ---
        paint.color = Color.parseColor("#1A2332")
        // Draws the dark header band from y 30 to y 110, with corners of radius 16.
        canvas.drawRoundRect(margin, 30f, 595f - margin, 110f, 16f, 16f, paint)

        textPaint.color = Color.WHITE
        textPaint.textSize = 20f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText("RenneDex", margin + 20f, 72f, textPaint)

        // Alpha 153 out of 255 draws this subtitle as white at about 60% opacity.
        textPaint.color = Color.argb(153, 255, 255, 255)
        textPaint.textSize = 10f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        // Uses strings.locale so the month abbreviation follows the app language.
        val dateFormat = SimpleDateFormat("dd MMM yyyy, HH:mm", strings.locale)
        canvas.drawText("${strings.dashboard} - ${dateFormat.format(Date())}", margin + 20f, 90f, textPaint)

        // Draw a minimalist logo block
        val logoX = 595f - margin - 70f
        // The logo square is 50 points wide, from x 485 to x 535, which leaves 20 points before
        // the right margin.
        paint.color = Color.parseColor("#1AD5AD")
        canvas.drawRoundRect(logoX, 45f, logoX + 50f, 95f, 10f, 10f, paint)
        textPaint.color = Color.parseColor("#0F151E")
        textPaint.textSize = 28f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.CENTER
        // With CENTER alignment, x is the middle of the glyph, so logoX + 25 centers the letter in
        // the 50-point square, and y 80 is its baseline.
        canvas.drawText("M", logoX + 25f, 80f, textPaint)

        // --- Overview Stats Row ---
        val totalAmount = entries.sumOf { it.entry.amount }
        // Entries whose source compares equal end up in one bucket, and the sums here feed the
        // chart, the legend and the source table.
        val totalsBySource = entries.groupBy { it.source }.mapValues { it.value.sumOf { e -> e.entry.amount } }

        val totalFormatted = Formatter.formatCurrency(totalAmount, currency.symbol)
        val entriesCount = entries.size.toString()
        val sourcesCount = sources.size.toString()

        // Leaves two 10-point gaps between the three cards, so cardW = (515 - 20) / 3 = 165.
        val cardW = (colW - 20f) / 3f
        val cardH = 65f
        val cardX = margin
        val cardY = 130f

        // These four lists run in parallel by index, so all of them must keep exactly three items
        // to match the loop below.
        val statLabels = listOf(strings.totalBalance, strings.history, strings.source)
        val statValues = listOf(totalFormatted, entriesCount, sourcesCount)
        val statBgColors = listOf("#EAFBF7", "#F0F4FA", "#FDF7ED")
        val statLabelColors = listOf("#009688", "#2196F3", "#FF9800")

        for (i in 0 until 3) {
            // Puts the cards at x 40, 215 and 390.
            val cx = cardX + i * (cardW + 10f)
            paint.color = Color.parseColor(statBgColors[i])
            canvas.drawRoundRect(cx, cardY, cx + cardW, cardY + cardH, 12f, 12f, paint)

            textPaint.color = Color.parseColor(statLabelColors[i])
            textPaint.textSize = 9f
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(statLabels[i].uppercase(), cx + cardW / 2, cardY + 24f, textPaint)

            textPaint.color = Color.parseColor("#1A2332")
            textPaint.textSize = 14f
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            canvas.drawText(statValues[i], cx + cardW / 2, cardY + 46f, textPaint)
        }

        // --- Source Breakdown Section ---
        textPaint.color = Color.parseColor("#1A2332")
        textPaint.textSize = 13f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(strings.breakdownBySource, margin, 225f, textPaint)

        // With no entries, a centered placeholder replaces both the chart and the legend.
        if (entries.isNotEmpty()) {
            val donutCx = margin + 90f
            val donutCy = 305f
            val donutRadius = 55f

            val oval = RectF(donutCx - donutRadius, donutCy - donutRadius, donutCx + donutRadius, donutCy + donutRadius)
            // drawArc measures angles clockwise from three o'clock, so -90 starts the first slice
            // at twelve o'clock.
            var startAngle = -90f
            // Sorting by descending total draws the largest slice first and lets the legend's
            // take(5) show the five biggest sources.
            val sourceTotals = totalsBySource.toList().sortedByDescending { it.second }
            val chartColors = listOf("#1AD5AD", "#64B5F6", "#FFD54F", "#BA68C8", "#E57373", "#4DB6AC", "#FF8A65", "#A1887F")

            sourceTotals.forEachIndexed { index, (source, amount) ->
                val sweepAngle = (amount / totalAmount).toFloat() * 360f
                // Uses the source's own color when it exists, and otherwise cycles through the
                // eight palette colors by index modulo 8.
                val colorInt = source?.color?.toInt() ?: Color.parseColor(chartColors[index % chartColors.size])
                paint.color = colorInt
                // useCenter = true draws filled wedges, and the white circle drawn next covers
                // their middle, leaving a ring 55 - 32 = 23 points thick.
                canvas.drawArc(oval, startAngle, sweepAngle, true, paint)
                startAngle += sweepAngle
            }

            // Donut Hole
            paint.color = Color.WHITE
            canvas.drawCircle(donutCx, donutCy, 32f, paint)

            textPaint.color = Color.parseColor("#1A2332")
            textPaint.textSize = 9f
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(strings.totalBalance, donutCx, donutCy - 4f, textPaint)
            textPaint.textSize = 10f
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

            val formattedTotal = Formatter.formatCurrency(totalAmount, currency.symbol)
            canvas.drawText(formattedTotal, donutCx, donutCy + 10f, textPaint)

            // Legend for the Chart
            val legendStartX = margin + 190f
            // Legend rows sit 26 points apart, so five rows place their baselines from 245 to 349,
            // level with the chart.
            var legendY = 245f
            sourceTotals.take(5).forEachIndexed { index, (source, amount) ->
                val percent = (amount / totalAmount) * 100
                val colorInt = source?.color?.toInt() ?: Color.parseColor(chartColors[index % chartColors.size])
                paint.color = colorInt
                canvas.drawCircle(legendStartX + 10f, legendY - 4f, 5f, paint)

                textPaint.color = Color.parseColor("#1A2332")
                textPaint.textSize = 9f
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textPaint.textAlign = Paint.Align.LEFT
                canvas.drawText("${source?.iconEmoji ?: "💼"} ${source?.name ?: "Unknown"}", legendStartX + 22f, legendY, textPaint)

                textPaint.color = Color.parseColor("#666666")
                textPaint.textSize = 8f
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                // Locale.US keeps a dot as the decimal separator whatever the app language is.
                canvas.drawText("${Formatter.formatCurrency(amount, currency.symbol)} (${String.format(Locale.US, "%.1f", percent)}%)", legendStartX + 22f, legendY + 11f, textPaint)

                legendY += 26f
            }
        } else {
            textPaint.color = Color.GRAY
            textPaint.textSize = 12f
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(strings.noEntries, margin + colW / 2, 305f, textPaint)
        }

        // --- Monthly Breakdown Section ---
        textPaint.color = Color.parseColor("#1A2332")
        textPaint.textSize = 13f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(strings.monthlyEarnings, margin, 400f, textPaint)

        val lastSixMonths = mutableListOf<Pair<String, Double>>()
        val monthFormat = SimpleDateFormat("MMM", strings.locale)
        // Counting i down from 5 to 0 lists the months from oldest to newest, ending with the
        // current month, and Calendar.add moves back across a year boundary when needed (in
        // February, i = 5 gives September of the previous year).
        for (i in 5 downTo 0) {
            val cal = Calendar.getInstance()
            cal.add(Calendar.MONTH, -i)
            val targetYear = cal.get(Calendar.YEAR)
            val targetMonth = cal.get(Calendar.MONTH)
            // The entry list is scanned once for each of the six months, matching year and month
            // so that the same month in another year is not counted.
            val monthEntries = entries.filter {
                val c = Calendar.getInstance()
                c.timeInMillis = it.entry.timestamp
                c.get(Calendar.YEAR) == targetYear && c.get(Calendar.MONTH) == targetMonth
            }
            val total = monthEntries.sumOf { it.entry.amount }
            // Capitalizes the first letter for locales whose month abbreviations begin in
            // lowercase.
            lastSixMonths.add(Pair(monthFormat.format(cal.time).replaceFirstChar { it.uppercase() }, total))
        }

        // If every month totals zero, the divisor falls back to 1.0, so all bar heights come out
        // zero and no bar is drawn.
        val maxMonthlyTotal = lastSixMonths.maxOfOrNull { it.second }?.takeIf { it != 0.0 } ?: 1.0
        val chartX = margin
        val chartW = colW
        val chartY = 415f
        val chartH = 100f
        // Six bars plus six gaps take 6 × 1.8 × barW = 10.8 × barW, which equals chartW, so barW ≈
        // 47.7 and barGap ≈ 38.1 fill the width exactly.
        val barW = chartW / (lastSixMonths.size * 1.8f)
        val barGap = barW * 0.8f

        paint.color = Color.parseColor("#E0E0E0")
        canvas.drawLine(chartX, chartY + chartH, chartX + chartW, chartY + chartH, paint)

        lastSixMonths.forEachIndexed { index, (month, amount) ->
            val barX = chartX + index * (barW + barGap) + barGap / 2

            // Scales the largest month to chartH - 20 = 80 points, leaving 20 points above it for
            // the value label.
            val barHeight = (amount / maxMonthlyTotal * (chartH - 20f)).toFloat()
            if (barHeight > 0) {
                paint.color = Color.parseColor("#1AD5AD")
                val rect = RectF(barX, chartY + chartH - barHeight, barX + barW, chartY + chartH)
                canvas.drawRoundRect(rect, 4f, 4f, paint)

                textPaint.color = Color.parseColor("#1A2332")
                textPaint.textSize = 8f
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textPaint.textAlign = Paint.Align.CENTER
                // Amounts over 1000 are shortened so the label fits the bar's width, so 2500
                // becomes "2.5K" followed by the symbol.
                val shortAmount = if (amount > 1000) "${String.format(Locale.US, "%.1fK", amount / 1000)} ${currency.symbol}" else Formatter.formatCurrency(amount, currency.symbol)
                canvas.drawText(shortAmount, barX + barW / 2, chartY + chartH - barHeight - 4f, textPaint)
            }

            textPaint.color = Color.parseColor("#666666")
            textPaint.textSize = 9f
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(month, barX + barW / 2, chartY + chartH + 12f, textPaint)
        }

        // --- Source Breakdown Table ---
        var currentTableY = 555f
        textPaint.color = Color.parseColor("#1A2332")
        textPaint.textSize = 13f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(strings.source, margin, currentTableY, textPaint)
        currentTableY += 20f

        paint.color = Color.parseColor("#F4F6F9")
        canvas.drawRoundRect(margin, currentTableY, 595f - margin, currentTableY + 24f, 6f, 6f, paint)

        textPaint.color = Color.parseColor("#666666")
        textPaint.textSize = 9f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(strings.source.uppercase(), margin + 15f, currentTableY + 15f, textPaint)
        textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(strings.totalBalance.uppercase(), 595f - margin - 15f, currentTableY + 15f, textPaint)

        currentTableY += 24f
        // Lists the first five sources in the order they were passed in, not sorted by total, and
        // a source with no entries shows 0.0.
        sources.take(5).forEach { source ->
            val amount = totalsBySource[source] ?: 0.0
            paint.color = Color.parseColor("#EAEAEA")
            canvas.drawLine(margin, currentTableY, 595f - margin, currentTableY, paint)

            textPaint.color = Color.parseColor("#1A2332")
            textPaint.textSize = 10f
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textPaint.textAlign = Paint.Align.LEFT
            canvas.drawText("${source.iconEmoji ?: "💼"}  ${source.name}", margin + 15f, currentTableY + 18f, textPaint)
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(Formatter.formatCurrency(amount, currency.symbol), 595f - margin - 15f, currentTableY + 18f, textPaint)

            currentTableY += 25f
        }

        // Footer Page 1
        paint.color = Color.parseColor("#EAEAEA")
        canvas.drawLine(margin, 800f, 595f - margin, 800f, paint)
        textPaint.color = Color.GRAY
        textPaint.textSize = 8f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText("RenneDex Report", margin, 815f, textPaint)
        textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText("Page 1", 595f - margin, 815f, textPaint)

        // Page one must be finished here, before the first table page is started.
        pdfDocument.finishPage(page)

        // --- Transactions Pages ---
        if (entries.isNotEmpty()) {
            val sortedEntries = entries.sortedByDescending { it.entry.timestamp }
            val rowsPerPage = 22
            // Uses ceiling division plus one for the summary page, so 45 entries give (45 + 21) /
            // 22 = 3 table pages and 4 pages in all.
            val totalPages = (sortedEntries.size + rowsPerPage - 1) / rowsPerPage + 1

            var currentPage = 2
            var offset = 0

            // Each pass of the outer loop makes one page, and the inner loop moves the shared
            // offset forward by up to 22 rows, so the loop ends once every entry has been drawn.
            while (offset < sortedEntries.size) {
                val tablePageInfo = PdfDocument.PageInfo.Builder(595, 842, currentPage).create()
                val tablePage = pdfDocument.startPage(tablePageInfo)
                val tableCanvas = tablePage.canvas

                // Page Header
                paint.color = Color.parseColor("#1A2332")
                tableCanvas.drawRoundRect(margin, 30f, 595f - margin, 70f, 10f, 10f, paint)
                textPaint.color = Color.WHITE
                textPaint.textSize = 12f
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textPaint.textAlign = Paint.Align.LEFT
                tableCanvas.drawText(strings.history, margin + 15f, 54f, textPaint)

                var tRowY = 90f
                // Table Header
                paint.color = Color.parseColor("#F4F6F9")
                tableCanvas.drawRoundRect(margin, tRowY, 595f - margin, tRowY + 24f, 6f, 6f, paint)

                textPaint.color = Color.parseColor("#666666")
                textPaint.textSize = 9f
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                // Alignment is still LEFT from the page title at this point, and it is switched to
                // RIGHT only for the amount column.
                tableCanvas.drawText(strings.date.uppercase(), margin + 15f, tRowY + 15f, textPaint)
                tableCanvas.drawText(strings.source.uppercase(), margin + 110f, tRowY + 15f, textPaint)
                tableCanvas.drawText(strings.note.uppercase(), margin + 230f, tRowY + 15f, textPaint)
                textPaint.textAlign = Paint.Align.RIGHT
                tableCanvas.drawText(strings.amount.uppercase(), 595f - margin - 15f, tRowY + 15f, textPaint)

                tRowY += 24f
                var r = 0
                val rowDateFormat = SimpleDateFormat("dd MMM yyyy", strings.locale)

                // Twenty-two rows of 26 points, starting at y 114, end at y 686, above the footer.
                while (offset < sortedEntries.size && r < rowsPerPage) {
                    val e = sortedEntries[offset]

                    // r restarts at 0 on each page, so every page shades its second, fourth and
                    // later even-numbered rows.
                    if (r % 2 == 1) {
                        paint.color = Color.parseColor("#F9FAFB")
                        tableCanvas.drawRect(margin, tRowY, 595f - margin, tRowY + 26f, paint)
                    }
                    paint.color = Color.parseColor("#EEEEEE")
                    tableCanvas.drawLine(margin, tRowY + 26f, 595f - margin, tRowY + 26f, paint)

                    textPaint.color = Color.parseColor("#1A2332")
                    textPaint.textSize = 9f
                    textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    // Needs resetting on every row because the amount column on the previous row
                    // left the alignment at RIGHT.
                    textPaint.textAlign = Paint.Align.LEFT
                    tableCanvas.drawText(rowDateFormat.format(Date(e.entry.timestamp)), margin + 15f, tRowY + 17f, textPaint)

                    val srcNameText = "${e.source.iconEmoji ?: "💼"} ${e.source.name}"
                    // Text longer than 18 characters is cut to 16 plus "..", which keeps it from
                    // running into the note column at x + 230. length counts UTF-16 units, so an
                    // emoji counts as two.
                    val safeSource = if (srcNameText.length > 18) srcNameText.take(16) + ".." else srcNameText
                    tableCanvas.drawText(safeSource, margin + 110f, tRowY + 17f, textPaint)

                    val noteText = e.entry.note ?: "-"
                    // Notes longer than 30 characters are cut to 28 plus "..", with "-" shown for
                    // a missing note.
                    val safeNote = if (noteText.length > 30) noteText.take(28) + ".." else noteText
                    tableCanvas.drawText(safeNote, margin + 230f, tRowY + 17f, textPaint)

                    textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textPaint.textAlign = Paint.Align.RIGHT
                    tableCanvas.drawText(Formatter.formatCurrency(e.entry.amount, currency.symbol), 595f - margin - 15f, tRowY + 17f, textPaint)

                    tRowY += 26f
                    offset++
                    r++
                }

                // Footer
                paint.color = Color.parseColor("#EAEAEA")
                tableCanvas.drawLine(margin, 800f, 595f - margin, 800f, paint)
                textPaint.color = Color.GRAY
                textPaint.textSize = 8f
                textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                textPaint.textAlign = Paint.Align.LEFT
                tableCanvas.drawText("RenneDex Report", margin, 815f, textPaint)
                textPaint.textAlign = Paint.Align.RIGHT
                tableCanvas.drawText("Page $currentPage of $totalPages", 595f - margin, 815f, textPaint)

                pdfDocument.finishPage(tablePage)
                currentPage++
            }
        }

        // Writes every finished page to the stream, and close then frees the document, even when
        // the write fails. The stream itself is left open for the caller.
        try {
            pdfDocument.writeTo(outputStream)
        } finally {
            pdfDocument.close()
        }
    }



    @Throws(IOException::class)
    fun generateCsv(
        outputStream: OutputStream,
        entries: List<IncomeEntryWithSource>,
        currency: Currency,
        strings: AppStrings
    ) {
        // The writer encodes as UTF-8 so that emoji and non-Latin names survive.
        val writer = OutputStreamWriter(outputStream, "UTF-8")

        // Add UTF-8 byte order mark
        writer.write("\uFEFF")

        // Write CSV Header
        writer.write("${strings.date},${strings.source},${strings.note},${strings.amount} (${currency.code})\n")

        // Format helper
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", strings.locale)

        // Write transaction rows
        entries.sortedByDescending { it.entry.timestamp }.forEach { item ->
            val dateStr = dateFormat.format(Date(item.entry.timestamp))
            // Fields are written without quotes, so commas are replaced with spaces to keep each
            // row at four columns, and newlines in notes are replaced as well so a row stays on
            // one line.
            val sourceName = item.source.name.replace(",", " ")
            val note = (item.entry.note ?: "").replace(",", " ").replace("\n", " ")
            // Locale.US always produces a dot as the decimal separator, which keeps the amount
            // from being split at a comma.
            val amount = String.format(Locale.US, "%.2f", item.entry.amount)

            writer.write("$dateStr,$sourceName,$note,$amount\n")
        }

        writer.flush()
        // Closing the writer also closes the underlying outputStream, unlike the PDF method.
        writer.close()
    }
}
