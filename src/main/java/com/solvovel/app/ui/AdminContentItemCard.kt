/*
 * Builds the row lambda that a lazy list calls with each index to draw one admin content card from
 * items. Tapping the card puts the item into editing. The toggle button sends the flipped active
 * flag through vm on coroutineScope and clears loaded on success. The delete button only puts the
 * item into deleting. All results leave through these shared states, so the composable owning them
 * decides what happens next.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.solvovel.app.ui.theme.pddRed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card for one CMS item in the admin list: media preview, title and status line,
// plus toggle and delete actions. Inactive items are drawn dimmed.
private fun AdminContentItemCard(
    items: List<AdminContent>,
    editing: MutableState<AdminContent?>,
    isAd: Boolean,
    lang: String,
    coroutineScope: CoroutineScope,
    vm: AppViewModel,
    kind: String,
    itemsState: SnapshotStateList<AdminContent>,
    loaded: MutableState<Boolean>,
    deleting: MutableState<AdminContent?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
            val content = items[index]
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cardColor())
                    .alpha(if (content.active) 1f else 0.6f)
                    .clickable { editing.value = content }.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Top row holds the thumbnail on the left, and the text column takes all remaining
                // width.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The thumbnail frame swaps its sides by kind. For an ad (isAd true) it is 48
                    // wide by 84 tall, a portrait slot; for other items it is 84 wide by 48 tall.
                    Box(
                        modifier = Modifier.size(if (isAd) 48.dp else 84.dp, if (isAd) 84.dp else 48.dp)
                            .clip(RoundedCornerShape(10.dp)).background(Color(0xFF1A1A1A)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The blank-URL case is checked first, so an empty mediaUrl gets the
                        // gradient placeholder before isVideo or AsyncImage ever sees it.
                        when {
                            content.mediaUrl.isBlank() -> Box(Modifier.fillMaxSize().background(
                                Brush.verticalGradient(listOf(Color(0xFF0A2E6B), pddBlue)))
                            )
                            // Videos show only a play icon on the dark background, so no video
                            // frame is fetched for the thumbnail.
                            content.isVideo -> Icon(Icons.Filled.PlayArrow, null, tint = Color.White)
                            else -> AsyncImage(model = content.mediaUrl, contentDescription = null,
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                    }
                    // Weight 1f lets long titles and bodies wrap or ellipsize instead of pushing
                    // the thumbnail off the row.
                    Column(Modifier.weight(1f)) {
                        // A blank title falls back to a localized placeholder, so the card never
                        // shows an empty heading.
                        Text(content.title.ifBlank { L(lang, "(тақырыпсыз)", "(без заголовка)", "(no title)") },
                            fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Status line joins id, position and state, each word picked by L for
                        // lang. For example, id 7, position 3, active and English gives "#7 ·
                        // order 3 · active" in green; inactive items use the muted colour.
                        Text(
                            "#${content.id} · ${L(lang, "реті", "порядок", "order")} ${content.position} · ${L(lang, if (content.active) "белсенді" else "өшірулі", if (content.active) "активен" else "выключен", if (content.active) "active" else "off")}",
                            color = if (content.active) Color(0xFF34C759) else mutedColor(), fontSize = 12.sp
                        )
                        // The body line is left out entirely when blank, so short items don't keep
                        // an empty gap.
                        if (content.body.isNotBlank()) Text(content.body, color = mutedColor(), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Action row sits below the preview row, so its buttons stay inside the clickable
                // card.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    SmallAction(
                        text = L(lang, if (content.active) "Өшіру" else "Қосу", if (content.active) "Выключить" else "Включить",
                            if (content.active) "Turn off" else "Turn on"),
                        color = MaterialTheme.colorScheme.onSurface,
                        onClick = {
                            coroutineScope.launch {
                                // The request carries kind, the item id and the negated active
                                // flag, so one tap flips an active item off or an inactive one on.
                                val r = vm.adminCreateContent(mapOf("kind" to kind, "id" to content.id, "active" to !content.active))
                                // Only a successful result resets loaded; the card's own content
                                // isn't changed here. On any other result the state stays as it
                                // was.
                                if (r is ApiResult.Ok) { loaded.value = false }
                            }
                        }
                    )
                    // Delete sends no request from here; it only stores the item in deleting for
                    // the owner of that state.
                    SmallAction(L(lang, "Жою", "Удалить", "Delete"), pddRed) { deleting.value = content }
                }
            }
        }
