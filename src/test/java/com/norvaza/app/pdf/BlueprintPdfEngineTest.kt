/*
 * Exercises the PDF engine on files built with PDFBox in the cache directory: rendering a page to
 * bitmaps, locating text, exporting and sharing, drawing the legend and merging picked files.
 * Native graphics mode is needed so rendered pixels can be read back and compared. Exports run on
 * an IO coroutine while the test keeps idling the main looper. The share intents they start are
 * then drained from the shadow application.
 */
package com.norvaza.app.pdf

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PinAnnotation
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BlueprintPdfEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = BlueprintPdfEngine(app)

    /** A PDF made with PDFBox: one page per size, each drawn by [draw]. */
    private fun pdf(name: String, vararg sizes: Pair<Float, Float>, draw: PDPageContentStream.() -> Unit = {}): File {
        val file = File(app.cacheDir, name)
        // Pages follow the order given in sizes. PDFBox puts the origin at the bottom-left, so y
        // values in draw count up from the bottom edge.
        PDDocument().use { doc ->
            for ((w, h) in sizes) {
                val page = PDPage(PDRectangle(w, h))
                doc.addPage(page)
                PDPageContentStream(doc, page).use { it.draw() }
            }
            doc.save(file)
        }
        return file
    }

    private fun letterWithBoxAndText() = pdf("letter.pdf", 612f to 792f) {
        addRect(100f, 592f, 200f, 100f) // 100..300 pt across, 100..200 pt from the top
        fill()
        // The text baseline sits 700 pt above the bottom, which is 792 - 700 = 92 pt from the top,
        // as the extraction test expects.
        beginText(); setFont(PDType1Font.HELVETICA, 12f); newLineAtOffset(300f, 700f); showText("Hello World"); endText()
    }

    private fun pageCount(file: File) = PDDocument.load(file).use { it.numberOfPages }

    @Test
    fun loadsAPageAtFullSizeWithItsContent() = runBlocking {
        val page = engine.loadBlueprintPage(letterWithBoxAndText(), 1)
        // 612 x 792 pt at 1.5 px/pt, scaled so the long side is 3600 px; the low-res copy a third.
        assertEquals(2782 to 3600, page.hiResBitmap.width to page.hiResBitmap.height)
        // The scale is 3600 / 792, about 4.545 px/pt, so the short side is 612 x 4.545, about 2782
        // px. A third of that is about 927 by 1200.
        assertEquals(927 to 1200, page.lowResBitmap.width to page.lowResBitmap.height)
        // The longer side is reported in points, not pixels.
        assertEquals(792f, page.exportLongerSidePt)
        val pxPerPt = 3600f / 792f
        // The point 200 x 150 lies inside the filled box (100..300 across, 100..200 down), so its
        // pixel is black. The point 500 x 500 is outside the box and stays white.
        assertEquals(Color.BLACK, page.hiResBitmap.getPixel((200 * pxPerPt).toInt(), (150 * pxPerPt).toInt()))
        assertEquals(Color.WHITE, page.hiResBitmap.getPixel((500 * pxPerPt).toInt(), (500 * pxPerPt).toInt()))
    }

    @Test
    fun extractsWordsAtTheirPositions() = runBlocking {
        val items = engine.extractPdfTextItemsAsync(letterWithBoxAndText(), 1)
        assertEquals(listOf("Hello World"), items.map { it.str })
        assertEquals(300f, items[0].x, 0.5f)
        assertEquals(92f, items[0].y, 0.5f) // from the top of the page
        assertEquals(12f, items[0].fontHeight, 0.1f)
        // This file has only one page, so page 2 yields an empty list rather than an error.
        assertEquals(emptyList<Any>(), engine.extractPdfTextItemsAsync(letterWithBoxAndText(), 2))
    }

    /**
     * Runs block on an IO coroutine and, until it finishes, idles the paused main looper every 10
     * ms. This lets work the block posts to the main thread run; waiting on the job alone would
     * leave such work queued.
     */
    private fun <T> onIoWhileMainLoops(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The job has already completed, so this only returns its result or rethrows its failure.
        return runBlocking { job.await() }
    }

    /**
     * Every export uses the same title and page map and differs only in source, bitmap and format.
     * As a result, the shared URIs differ only in their ending.
     */
    private fun export(file: File, bmp: Bitmap?, format: String): File = onIoWhileMainLoops {
        engine.exportAndShareBlueprint(
            "Level 2 Plan", file, bmp, 1, 2, mapOf(1 to PageAnnotations()), null, 0, false, format, "Site"
        )
    }.getOrThrow()

    @Test
    fun exportsPngOnePagePdfAndAllPagesPdfAndSharesEach() {
        val source = pdf("two.pdf", 40f to 20f, 40f to 20f)
        // The given 100 x 80 px bitmap is written as is; the 40 x 20 pt page is not rendered.
        val png = export(source, Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888), "png")
        val decoded = BitmapFactory.decodeFile(png.path)
        assertEquals(100 to 80, decoded.width to decoded.height)

        // Without a current bitmap the page is loaded from the file.
        val one = export(source, null, "pdf")
        assertEquals(1, pageCount(one))
        val all = export(source, null, "pdf-all")
        // The title is lowercased, its spaces become underscores, and _full_set is appended for
        // the all-pages format.
        assertEquals("level_2_plan_full_set.pdf", all.name)
        assertEquals(2, pageCount(all))

        val shadowApp = shadowOf(app)
        // Drains the started activities until none remain. Each must be a chooser wrapping the
        // real send intent, which is keyed here by its stream URI.
        val shared = generateSequence { shadowApp.nextStartedActivity }
            .onEach { assertEquals(Intent.ACTION_CHOOSER, it.action) }
            .map { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! }
            .associateBy { it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString() }
        val base = "content://com.norvaza.app.fileprovider/exports/level_2_plan"
        // Three exports give three shares (PNG, one-page PDF and full set), all as FileProvider
        // content URIs under exports.
        assertEquals(setOf("$base.png", "$base.pdf", "${base}_full_set.pdf"), shared.keys)
        val send = shared.getValue("${base}_full_set.pdf")
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        // The grant flag lets the receiving app read the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun legendIsDrawnOnlyWhenShown() {
        fun legendPixels(show: Boolean): Int {
            // A white 800 x 600 background with one pin; only showLegend changes between the two
            // runs.
            val bg = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            val ann = PageAnnotations(pins = mutableListOf(PinAnnotation(x = 100f, y = 100f)), showLegend = show)
            val out = engine.renderAnnotatedBitmap(bg, ann, null)
            // The legend's dark header band sits in the bottom-right corner.
            return (600 until 800).sumOf { x -> (450 until 600).count { y -> out.getPixel(x, y) == Color.parseColor("#0F172A") } }
        }
        // The counted corner is 200 x 150 = 30,000 px. Over 3,000 header-coloured pixels means the
        // band fills more than a tenth of it, while a hidden legend leaves none.
        assertTrue(legendPixels(true) > 3000)
        assertEquals(0, legendPixels(false))
    }

    @Test
    fun mergesPickedFilesIntoOnePdf() = runBlocking {
        val a = pdf("a.pdf", 612f to 792f) { addRect(300f, 300f, 50f, 50f); fill() }
        // b has one landscape and one portrait page, both a different size from a's letter page.
        val b = pdf("b.pdf", 300f to 200f, 200f to 300f)
        val notPdf = File(app.cacheDir, "notes.txt").apply { writeText("not a pdf") }
        // The output goes into a subfolder that does not exist yet.
        val out = File(app.cacheDir, "merged/out.pdf")
        val result = engine.mergeUrisToSinglePdf(listOf(a, b, notPdf).map { Uri.fromFile(it) }, out)
        // Two PDF pages from b, one from a, one placeholder page for the non-PDF file.
        assertEquals(4, result.getOrThrow())
        // With the inputs in the order a, b, notes.txt, the page at index 3 is the last one, and
        // the test requires it to measure 612 x 792 pt.
        PDDocument.load(out).use { doc ->
            assertEquals(4, doc.numberOfPages)
            assertEquals(612f to 792f, doc.getPage(3).mediaBox.let { it.width to it.height })
        }
    }
}
