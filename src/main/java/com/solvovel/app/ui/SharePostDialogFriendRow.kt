/*
 * Draws one friend row of the share dialog's lazy list and lets a tap select or deselect that
 * friend. The item at the given index is cast to SocialUser and its id is checked against the
 * shared selected list. A click runs a SharePostDialogFriendToggle that adds or removes that id,
 * and the row then recomposes with the new state.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.SocialUser

class SharePostDialogFriendRow(
    private val items: List<Any>,
    private val selected: SnapshotStateList<Int>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Any item at this index that is not a SocialUser makes this cast throw
        // ClassCastException.
        val f = items[index] as SocialUser
            val on = f.id in selected
            // The toggle is remembered per on and f, so after the selection flips a new one is
            // built that does the opposite action.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(on, f) { SharePostDialogFriendToggle(on, selected, f) })
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PresenceAvatar(
                    avatarUrl = f.avatarUrl,
                    online = f.online,
                    size = 36.dp,
                )
                // Weight 1f gives the name all the width left between avatar and icon.
                Text(f.displayName, Modifier.weight(1f), maxLines = 1)
                Icon(
                    if (on) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    null,
                    tint = if (on) MaterialTheme.colorScheme.onSurface else mutedColor(),
                )
            }
    }
}
