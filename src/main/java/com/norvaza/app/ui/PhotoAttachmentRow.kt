/*
 * Shows one photo attached to a pin annotation as a tappable row with a thumbnail, a caption, a
 * hint line and a remove button. Tapping the row sets state.viewingPinPhotoAttachment. Removing
 * the photo edits annotation.photos, stores the active page's annotations into allPagesAnnotations
 * for the current page, then bumps redrawTrigger.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.PinPhotoAttachment

/**
 * index is this attachment's position in annotation.photos; it is used both for the fallback label
 * and for removal.
 */
internal class PhotoAttachmentRow(
    private val state: EditorSessionState,
    private val attachment: PinPhotoAttachment, private val annotation: PinAnnotation, private val index: Int,
) {
    @Composable
    operator fun invoke() {
        // clickable comes before padding, so the padded area is also part of the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { state.viewingPinPhotoAttachment = attachment }
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The image is cropped to fill a 64 dp rounded square, with black showing until it
            // loads.
            AsyncImage(
                model = state.resolveAttachmentModel(attachment),
                contentDescription = attachment.caption,
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black),
                contentScale = ContentScale.Crop,
            )
            // weight(1f) gives the text the remaining width, which keeps the remove button at the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                // A blank caption falls back to a one-based label, so index 0 shows "Site Photo
                // #1".
                Text(
                    text = attachment.caption.ifBlank { "Site Photo #${index + 1}" },
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "Tap to view full screen",
                    color = Color(0xFF38BDF8),
                    fontSize = 10.sp,
                )
            }
            // The undo snapshot is pushed before the edit so undo restores the photo. An
            // out-of-range index removes nothing, and an emptied list is stored as null. The page
            // copy from deepCopy() is then saved, and redrawTrigger++ requests a redraw.
            TextButton(
                onClick = {
                    state.pushUndoSnapshot()
                    val mutablePhotos = annotation.photos?.toMutableList() ?: mutableListOf()
                    if (index in mutablePhotos.indices) mutablePhotos.removeAt(index)
                    annotation.photos = if (mutablePhotos.isEmpty()) null else mutablePhotos
                    state.allPagesAnnotations[state.currentPage] =
                        state.activePageAnnotations.deepCopy()
                    state.redrawTrigger++
                },
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
            ) { Text("×", color = Color(0xFF38BDF8), fontSize = 14.sp) }
        }
    }
}
