/*
 * Draws one picked image in the composer's lazy list as a 120dp rounded, cropped thumbnail, with a
 * close button over its top-end corner. The instance holds the list being displayed and the
 * editable image state. Tapping the close button removes an entry from imagesState, which changes
 * the list the rows are drawn from.
 */
package com.solvovel.app.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class ComposerImageItem(
    val items: List<Uri>,
    val imagesState: SnapshotStateList<Uri>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val uri = items[index]
        // Box stacks the icon on the thumbnail. TopEnd alignment with 5dp padding keeps the button
        // inside the corner.
        Box(Modifier) {
            // Neither the image nor the icon has a content description, so screen readers skip
            // both.
            AsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier.size(120.dp).clip(RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Crop,
            )
            // The click action is keyed on index alone. It removes whatever entry sits at that
            // position in imagesState when tapped, not a specific Uri.
            Icon(
                Icons.Filled.Close, null,
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.5f))
                    .clickable(onClick = remember(index) { RemoveImageAction(imagesState, index) })
            )
        }
    }
}
