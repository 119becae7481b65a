/*
 * Renders one listing row for a lazy list, looked up by index, with a thumbnail, title, city and
 * kind line, a status line and three icon actions. The row only reads its listing from items and
 * never changes it. Changes leave through the shared states passed to the constructor. Editing
 * runs EditListingAction, and deleting only records the listing in confirmDeleteState. The
 * visibility toggle runs ToggleListingAction in coroutineScope, which reloads itemsState or sets
 * unauthorizedState.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

import com.solvovel.app.data.Listing

import kotlinx.coroutines.launch

/** Row of the owner's listings list: thumbnail, details and edit/visibility/delete actions. */
class MyListingItemContent(
    private val items: List<Listing>,
    private val vm: AppViewModel,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val lang: String,
    private val itemsState: androidx.compose.runtime.MutableState<List<Listing>>,
    private val unauthorizedState: androidx.compose.runtime.MutableState<Boolean>,
    private val confirmDeleteState: androidx.compose.runtime.MutableState<Listing?>,
) {
    /**
     * Called once per list item; the item scope is not used in this body, and index must lie
     * within items or the list lookup throws.
     */
    @Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val listing = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cardColor()).padding(10.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed 76 dp tile with a surface background keeps every row the same size whether
            // or not a picture exists.
            Box(
                modifier = Modifier.size(76.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface),
                contentAlignment = Alignment.TopStart
            ) {
                // Only the first image is shown; with an empty image list the tile stays a plain
                // rounded box.
                if (listing.images.isNotEmpty()) {
                    AsyncImage(
                        model = listing.images.first(), contentDescription = null,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                    )
                }
            }
            // weight(1f) gives the text column whatever width remains after the thumbnail and the
            // three buttons.
            Column(modifier = Modifier.padding(start = 12.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(
                3.dp), horizontalAlignment = Alignment.Start) {
                Text(listing.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    text = listing.city + " · " + kindLabel(listing.kind, lang), color = mutedColor(), fontSize = 13.sp
                )
                
                // Any status other than exactly "active" counts as hidden, so unexpected values
                // also get the hidden label in the error colour.
                val isActive = listing.status == "active"
                val statusText = if (isActive) {
                    L(lang, "Жарияланған · ${listing.views} қаралым", "Опубликовано · ${listing.views} просм.", "Published · ${listing.views} views")
                } else {
                    L(lang, "Жасырылған", "Скрыто", "Hidden")
                }
                val statusColor = if (isActive) Color(0xFF12A150) else MaterialTheme.colorScheme.error
                Text(statusText, color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // Keyed on vm and the listing, so a new click lambda is built only when one of them
            // changes.
            val editAction = remember(vm, listing) { EditListingAction(vm, listing) }
            IconButton(onClick = editAction) {
                Icon(Icons.Outlined.Edit, contentDescription = null)
            }
            
            // The click only launches the suspend call and returns Unit at once; the list changes
            // later, when the result arrives.
            val visibilityAction = remember(coroutineScope, vm, listing) {
                {
                    // ToggleListingAction reports a failure and reloads the list, which also
                    // notices a school session that has ended.
                    coroutineScope.launch { ToggleListingAction(vm, listing, itemsState, unauthorizedState).toggleListing() }
                    Unit
                }
            }
            IconButton(onClick = visibilityAction) {
                // The icon shows what the button will do: an active listing shows VisibilityOff,
                // any other status shows Visibility.
                Icon(
                    if (listing.status == "active") Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription = null,
                )
            }
            
            // Only stores this listing in confirmDeleteState; nothing is removed from items or
            // itemsState in this class.
            val deleteAction = remember(listing) { SetConfirmDeleteAction(listing, confirmDeleteState) }
            IconButton(onClick = deleteAction) {
                Icon(Icons.Outlined.Delete, contentDescription = null)
            }
        }
    }
}
