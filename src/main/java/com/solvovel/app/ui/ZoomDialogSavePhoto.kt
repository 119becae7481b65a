/*
 * Saves the photo on the pager's current page to the gallery and reports the result.
 */
package com.solvovel.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.pager.PagerState

suspend fun zoomDialogSavePhoto(context: Context, urls: List<String>, pager: PagerState) {
    // urls needs an entry at currentPage or the lookup throws. The toast shows a check or a cross.
    val ok = savePhotoToGallery(context, urls[pager.currentPage]); Toast.makeText(context, if (ok) "✓" else "✕", Toast.LENGTH_SHORT).show()
}
