/*
 * Draws one history row for items[index], which throws if index is out of range. Its look depends
 * on the caller-owned selecting flag and ids list, and taps go to HistoryEntryClick handlers
 * remembered per entry and view model so recomposition reuses them.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.HistoryEntry
import com.solvovel.app.data.displayDate
import com.solvovel.app.ui.theme.pddGreen
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.CoroutineScope

// One row of the history list: date, score, pass/fail badge and either a selection mark or an open button.
@Composable
internal fun LazyItemScope.HistoryEntryItem(
    items: List<HistoryEntry>,
    index: Int,
    vm: AppViewModel,
    ids: SnapshotStateList<Int>,
    selecting: MutableState<Boolean>,
    lang: String,
    scope: CoroutineScope,
    results: SnapshotStateList<HistoryEntry>,
    loading: MutableState<Boolean>,
) {
    val entry = items[index]
    // Only entry and vm are keys; ids and selecting are captured when the handler is first built.
    val toggleClick = remember(entry, vm) {
        HistoryEntryClick(ids, entry, vm, selecting)
    }
    // One colour feeds both the badge text and its 14% alpha background.
    val color = if (entry.passed) pddGreen else pddRed
    // The strings are chosen by entry.passed before the call, so L sees only this result's
    // wording.
    val label = L(
        lang,
        if (entry.passed) "Өтті" else "Өтпеді",
        if (entry.passed) "Сдал" else "Не сдал",
        if (entry.passed) "Passed" else "Failed",
    )
    // The whole row uses toggleClick in both modes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = toggleClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Reading selecting and ids here recomposes the row when either changes; an unselected
        // mark uses the muted colour at 40% alpha.
        if (selecting.value) {
            val selected = entry.id in ids
            Icon(
                Icons.Filled.CheckCircle,
                null,
                tint = if (selected) MaterialTheme.colorScheme.onSurface else mutedColor().copy(alpha = 0.4f),
            )
        }
        // Weight 1 takes the leftover width, pushing the badge and button to the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(displayDate(entry.createdAt), fontWeight = FontWeight.SemiBold)
            // Raw counts, e.g. score 18 of total 20 shows as 18 / 20.
            Text(
                "${entry.score} / ${entry.total}",
                color = mutedColor(),
                fontSize = 12.sp,
            )
        }
        // Clip precedes background so the tint is rounded; padding follows so the tint surrounds
        // the text.
        Text(
            label,
            modifier = Modifier
                .clip(CircleShape)
                .background(color.copy(alpha = 0.14f))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        // While selecting, the check mark shows instead and there is no trailing button.
        if (!selecting.value) {
            // Keyed on entry, vm and scope; outside selection mode the click opens the review.
            val openClick = remember(entry, vm, scope) {
                HistoryEntryClick(ids, entry, vm, selecting)
            }
            IconButton(onClick = openClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(18.dp))
            }
        }
    }
    // Drawn after every row, including the last.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
}
