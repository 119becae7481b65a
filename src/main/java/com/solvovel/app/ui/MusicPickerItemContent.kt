/*
 * Draws one row of a lazy music picker, finding its track by index in items. Tapping the row stops
 * any preview and writes the track into trimmingState, a MutableState supplied by the caller. The
 * trailing icon reads PreviewPlayer.playing to choose its glyph and toggles that track's preview,
 * so rows and icons share one player.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.MusicTrack
import com.solvovel.app.ui.theme.pddBlue

/**
 * One instance serves every index; it holds the track list and the state that receives the chosen
 * track.
 */
private class MusicPickerItemContent(
    private val items: List<MusicTrack>,
    private val trimmingState: MutableState<MusicTrack?>,
) {
    @Composable
    fun LazyItemScope.Item(i: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[i]
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .clickable {
                        // Stopping first keeps a preview from playing on after a row is chosen.
                        PreviewPlayer.stop()
                        // Each tap replaces any earlier choice.
                        trimmingState.value = item
                    }
                    .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            MusicArt(item.art, 48.dp)
            // Weight 1f gives the text all width left after the art and the 34 dp icon, so long
            // titles ellipsize instead of pushing the icon out.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    item.title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    item.artist,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Inline preview play/pause with its own clickable, so tapping it
            // doesn't trigger the row's tap.
            val playing = PreviewPlayer.playing == item.preview
            // Shows Pause only while the player's current preview equals this track's preview; if
            // another track's preview plays, this row shows PlayArrow.
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = pddBlue,
                modifier =
                    Modifier.size(34.dp).clickable { PreviewPlayer.toggle(item.preview) },
            )
        }
    }
}
