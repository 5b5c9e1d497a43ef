/*
 * Keeps the drawing list state for the UI and creates renamed copies of drawings. The copy flow
 * shows a loading message, builds the new record on the IO dispatcher from the source record, the
 * rendered bitmap and the per-page annotations, then prepends it to the list, makes it the active
 * drawing, clears loading and posts a banner.
 */
package com.norvaza.app.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DrawingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Save a copy of an existing drawing under a new name.
     */
    fun saveAsNewDrawingCopy(
        sourceDrawing: DrawingRecord,
        newName: String,
        bakedBitmap: Bitmap,
        allPagesMap: Map<Int, PageAnnotations>,
        scaleRatio: Double?
    ) {
        viewModelScope.launch {
            setLoading(true)
            setLoadingMessage("Saving copy \"$newName\"...")
            // Building the record runs on Dispatchers.IO, and the coroutine then resumes on
            // viewModelScope's main dispatcher, so the state updates below happen on the main
            // thread.
            val newRecord = withContext(Dispatchers.IO) {
                val app = getApplication<Application>()
                createNewDrawingRecord(
                    app = app,
                    originalRecord = sourceDrawing,
                    bitmap = bakedBitmap,
                    revisionsMap = allPagesMap,
                    title = newName,
                    docType = sourceDrawing.docType,
                    pdfId = sourceDrawing.driveFileId,
                    scale = scaleRatio
                )
            }

            // Add the copy at the beginning of the current drawings state list
            setDrawings(listOf(newRecord) + getDrawings())

            // Switch editing context to the copied version immediately
            setActiveEditingDrawing(newRecord)
            setLoading(false)
            setStatusBannerMessage("Saved \"$newName\" as new drawing copy!")
        }
    }

    private fun replaceDrawingInState(updated: DrawingRecord) {
        // A record matches if its id equals the updated one and that id is positive, or if their
        // localId values are equal. For example, an updated record with id 0 and localId "a"
        // replaces only entries whose localId is "a". Every matching entry is replaced, and list
        // order is kept.
        setDrawings(getDrawings().map { if ((updated.id > 0 && it.id == updated.id) || it.localId == updated.localId) updated else it })
    }

}
