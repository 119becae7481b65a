/*
 * Draws one entry of a lazy image list and ties its gestures to state shared by every entry. Each
 * entry shows the string at its index as an asynchronously loaded, cropped, rounded image, with a
 * spinner while it loads. A tap stores the index in selected, and a long press stores it in
 * menuFor, which opens that entry's download menu.
 */
package com.solvovel.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.SubcomposeAsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
internal class ImageStripItemContent(private val items: List<String>, private val single: Boolean, private val menuFor: MutableState<Int?>, private val selected: MutableState<Int?>, private val coroutineScope: CoroutineScope, private val context: Context) :
        @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
                val thumb = items[index]
                Box(contentAlignment = Alignment.TopStart) {
                    // When single is true, the image fills the parent's width through the item
                    // scope's fillParentMaxWidth and is 210 dp tall; otherwise each tile is a
                    // fixed 150 by 190 dp.
                    SubcomposeAsyncImage(
                        model = thumb,
                        contentDescription = null,
                        modifier = (if (single) with(itemScope) { Modifier.fillParentMaxWidth() }.height(210.dp) else Modifier.size(150.dp, 190.dp))
                            .clip(RoundedCornerShape(13.dp))
                            .background(cardColor())
                            .combinedClickable(onClick = { selected.value = index }, onLongClick = { menuFor.value = index }),
                        loading = { CircularProgressIndicator() },
                        contentScale = ContentScale.Crop,
                    )
                    // Because menuFor holds at most one index, only the entry whose index matches
                    // has its menu open; dismissing resets it to null, which closes the menu.
                    DropdownMenu(expanded = menuFor.value == index, onDismissRequest = { menuFor.value = null }) {
                        // Clearing menuFor first closes the menu at once; the coroutine then saves
                        // the image through savePhotoToGallery and shows a check toast on true or
                        // a cross on false.
                        DropdownMenuItem(text = { }, onClick = {
                            menuFor.value = null
                            coroutineScope.launch { val ok = savePhotoToGallery(context, thumb); Toast.makeText(context, if (ok) "✓" else "✕", Toast.LENGTH_SHORT).show() }
                        }, leadingIcon = { Icon(Icons.Default.Download, contentDescription = null) })
                    }
                }
    }
}
