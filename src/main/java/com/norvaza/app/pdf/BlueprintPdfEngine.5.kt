/*
 * Turns a blueprint drawing and its per-page annotations into a shareable file. The single suspend
 * entry point runs on the IO dispatcher and picks one of three branches by format. Each branch
 * merges a background bitmap with that page's annotations through renderAnnotatedBitmap, then
 * writes a PNG or a PdfDocument into the cache "exports" folder. It then switches to the main
 * dispatcher to share the file, and wraps the outcome in a Result.
 */
package com.norvaza.app.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import com.norvaza.app.model.PageAnnotations
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BlueprintPdfEngine(private val context: Context) {

    // Writes the annotated drawing into the cache "exports" folder as a PNG, a single-page PDF
    // or a PDF with every page, then shares it on the main thread.
    suspend fun exportAndShareBlueprint(
        drawingName: String,
        localFile: File,
        currentBgBitmap: Bitmap?,
        currentPage: Int,
        totalPages: Int,
        allPageAnnotations: Map<Int, PageAnnotations>,
        scaleRatio: Double?,
        rotationAngle: Int,
        mirrorHorizontal: Boolean,
        format: String, // "png", "pdf-all", anything else gives a single-page pdf
        projectName: String
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            val exportDir = File(context.cacheDir, "exports")
            exportDir.mkdirs()
            // Every character outside letters, digits, underscore and hyphen becomes "_", then the
            // name is lowercased, so "Level 2 Plan.v3" gives "level_2_plan_v3"; names differing
            // only in such characters map to the same file and overwrite it.
            val cleanName = drawingName.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").lowercase()

            var outFile: File
            var mimeType: String

            if (format == "png") {
                outFile = File(exportDir, "$cleanName.png")
                // A page with no saved annotations falls back to an empty PageAnnotations, so it
                // still exports without markup.
                val activeAnnotations = allPageAnnotations[currentPage] ?: PageAnnotations()
                val merged = renderAnnotatedBitmap(
                    currentBgBitmap,
                    activeAnnotations,
                    scaleRatio,
                    rotationAngle,
                    mirrorHorizontal,
                    drawingName = drawingName,
                    projectName = projectName
                )
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                FileOutputStream(outFile).use { out ->
                    merged.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                mimeType = "image/png"
            } else if (format == "pdf-all") {
                outFile = File(exportDir, "${cleanName}_full_set.pdf")
                val pdfDocument = PdfDocument()
                // Pages are numbered from 1, matching the annotation map keys; a totalPages of
                // zero or less still exports page 1.
                for (p in 1..(if (totalPages > 0) totalPages else 1)) {
                    // Each page is loaded again from localFile, so currentBgBitmap is not used in
                    // this branch.
                    val pRendering = loadBlueprintPage(localFile, p)
                    val activeAnnotations = allPageAnnotations[p] ?: PageAnnotations()
                    val mergedBmp = renderAnnotatedBitmap(
                        pRendering.bitmap,
                        activeAnnotations,
                        scaleRatio,
                        rotationAngle,
                        mirrorHorizontal,
                        drawingName = drawingName,
                        projectName = projectName
                    )
                    // The PDF page size in points equals the merged bitmap's pixel size, so the
                    // bitmap fills the page at offset 0,0.
                    val pageInfo = PdfDocument.PageInfo.Builder(mergedBmp.width, mergedBmp.height, p).create()
                    val page = pdfDocument.startPage(pageInfo)
                    page.canvas.drawBitmap(mergedBmp, 0f, 0f, null)
                    pdfDocument.finishPage(page)
                }
                // writeTo is called only after every page is finished, and close follows to
                // release the document.
                FileOutputStream(outFile).use { pdfDocument.writeTo(it) }
                pdfDocument.close()
                mimeType = "application/pdf"
            } else {
                outFile = File(exportDir, "$cleanName.pdf")
                val activeAnnotations = allPageAnnotations[currentPage] ?: PageAnnotations()
                val mergedBmp = renderAnnotatedBitmap(
                    currentBgBitmap,
                    activeAnnotations,
                    scaleRatio,
                    rotationAngle,
                    mirrorHorizontal,
                    drawingName = drawingName,
                    projectName = projectName
                )
                val pdfDocument = PdfDocument()
                // The lone page is numbered 1 whatever currentPage was.
                val pageInfo = PdfDocument.PageInfo.Builder(mergedBmp.width, mergedBmp.height, 1).create()
                val page = pdfDocument.startPage(pageInfo)
                page.canvas.drawBitmap(mergedBmp, 0f, 0f, null)
                pdfDocument.finishPage(page)
                FileOutputStream(outFile).use { pdfDocument.writeTo(it) }
                pdfDocument.close()
                mimeType = "application/pdf"
            }

            // Sharing runs on the main dispatcher, and the Result is returned only after
            // shareBlueprintFile returns.
            withContext(Dispatchers.Main) {
                shareBlueprintFile(outFile, mimeType, drawingName)
            }
            Result.success(outFile)
        } catch (e: Exception) {
            // Any exception from rendering, writing or sharing becomes a failed Result instead of
            // propagating.
            Result.failure(e)
        }
    }
}
