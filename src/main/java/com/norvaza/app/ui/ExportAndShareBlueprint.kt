/*
 * Forwards a drawing's current bitmap, name, project and the editor session's page, annotation and
 * transform state to the engine's export-and-share call, always with mode "png", and hands back its
 * outcome.
 */
package com.norvaza.app.ui

import android.graphics.Bitmap
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.pdf.BlueprintPdfEngine
import java.io.File

internal suspend fun exportAndShareBlueprint(engine: BlueprintPdfEngine, drawing: DrawingRecord, bmp: Bitmap, state: EditorSessionState): Result<File> {
    // The source file is an empty path when the drawing has no local path; otherwise a File is
    // built from that path. The png mode draws on the given bitmap and never reads it.
    return engine.exportAndShareBlueprint(
        drawingName = drawing.name, localFile = File(drawing.localFilePath.orEmpty()), 
        currentBgBitmap = bmp, currentPage = state.currentPage, totalPages = state.totalPages,
        allPageAnnotations = state.allPagesAnnotations,
        scaleRatio = state.scaleRatio, rotationAngle = state.rotationAngle, mirrorHorizontal = state.mirrorHorizontal, format = "png",
        projectName = drawing.projectName.orEmpty()
    )
}
