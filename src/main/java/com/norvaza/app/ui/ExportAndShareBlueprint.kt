/*
 * Forwards a drawing's current bitmap, name, project and the editor session's page, annotation and
 * transform state to the engine's export-and-share call, always with mode "png".
 */
package com.norvaza.app.ui

import android.graphics.Bitmap
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.pdf.BlueprintPdfEngine
import java.io.File

suspend fun exportAndShareBlueprint(engine: BlueprintPdfEngine, drawing: DrawingRecord, bmp: Bitmap, state: EditorSessionState) {
    // The source file is null when the drawing has no local path; otherwise a File is built from
    // that path.
    engine.exportAndShareBlueprint(
        fileName = drawing.name, sourceFile = drawing.localFilePath?.let { File(it) }, 
        currentBitmap = bmp, currentPage = state.currentPage, totalPages = state.totalPages,
        pagesAnnotations = state.allPagesAnnotations,
        scale = state.scaleRatio, rotation = state.rotationAngle, mirror = state.mirrorHorizontal, mode = "png",
        projectName = drawing.projectName
    )
}
