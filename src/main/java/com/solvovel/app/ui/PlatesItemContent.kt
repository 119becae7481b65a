/*
 * Renders one plate card in a lazy list, picked by index, in one of two modes: a tappable card
 * when a pick callback is given, or a profile card with a pin toggle. The host builds the object
 * once with the list and shared state, then calls it with an item scope and index as item content.
 * pinnedState holds the id of the single pinned plate, or null, and is shared by every card, so at
 * most one card shows as pinned. Both mineState and a null onPick are required before the pin
 * toggle appears.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvovel.app.data.PlateInfo
import com.solvovel.app.ui.theme.pddBlue

import kotlinx.coroutines.CoroutineScope

/** One pickable plate; in the profile it shows a circular pin/unpin toggle. */
internal class PlatesItemContent(
    private val items: List<PlateInfo>,
    private val onPick: ((PlateInfo) -> Unit)?,
    private val coroutineScope: CoroutineScope,
    private val viewModel: AppViewModel,
    private val mineState: MutableState<Boolean>,
    private val pinnedState: MutableState<Int?>,
    private val lang: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, or the list lookup throws.
        val item = items[i]
        // The card's click is disabled when onPick is null, so profile cards react only through
        // the pin row below.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(cardColor())
                .clickable(enabled = onPick != null) { onPick?.invoke(item) }
                .padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            PlateBadge(item)
            // Only in the profile (no pick callback): circular pin/unpin action.
            if (mineState.value && onPick == null) {
                // When pinnedState is null no card matches, so every card offers Pin.
                val isPinned = pinnedState.value == item.id
                // Tapping unpins this plate when it is pinned, otherwise pins it; pinnedState
                // changes only once the server accepts, not on tap.
                Row(
                    Modifier.clip(CircleShape)
                        .background(if (isPinned) pddBlue.copy(alpha = 0.15f) else MaterialTheme.colorScheme.background)
                        .clickable(onClick = PlatePinAction(coroutineScope, viewModel, isPinned, item, pinnedState))
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.PushPin,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    // The label follows isPinned: the first three strings when this plate is
                    // pinned, the second three otherwise.
                    Text(
                        L(lang, "Бекітілген", "Закреплён", "Pinned").takeIf { isPinned }
                            ?: L(lang, "Бекіту", "Закрепить", "Pin"),
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
