/*
 * Draws one category row of a vertically scrolling list whose look depends on how far the row sits
 * from the middle of the viewport. Each instance captures the list data, scroll state and
 * callbacks once, and `invoke` is called per lazy item with its index. It reads the list's current
 * layout to get a 0–1 distance that drives scale, fade and blur. A horizontal drag moves the row
 * and, past a threshold, reports save or remove through `setSaved`. A tap opens the centred row or
 * scrolls another row to the centre.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.CategoryInfo
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All inputs are read-only constructor values, so `saved`, `savedTab` and `hintText` only change
 * when a new instance is made.
 */
class WheelItemContent(
    private val items: List<CategoryInfo>,
    private val state: LazyListState,
    private val hPx: Float,
    private val itemH: Dp,
    private val centerDelegate: State<Int>,
    private val hintText: Boolean,
    private val lang: String,
    private val hintX: Dp,
    private val setSaved: (String, Boolean) -> Unit,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val savedTab: Boolean,
    private val saved: Set<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // `index` must be a valid position in `items`, or this throws.
        val item = items[index]
        // This is null when the row is composed but not among the visible items, and that case
        // counts as fully distant.
        val li = state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        // The viewport centre is the midpoint of its start and end offsets, in pixels.
        val vCenter = (state.layoutInfo.viewportStartOffset + state.layoutInfo.viewportEndOffset) / 2f
        // 0 at the viewport center, 1 at half the wheel height away (or when not visible)
        val distF = if (li != null) {
            // With hPx 600 and a centred viewport at 300, a row at offset 400 with size 100 has
            // centre 450, giving 150 / 300 = 0.5.
            val iCen = li.offset + li.size / 2f
            (abs(iCen - vCenter) / (hPx / 2f)).coerceAtMost(1f)
        } else 1f
        // The centre index comes from shared state, so every row agrees on which one is
        // highlighted, shows the hint, is shifted by `hintX` and opens on tap.
        val isCenter = index == centerDelegate.value
        // The drag offset in pixels is kept across recompositions of this row and returns to 0
        // after every drag.
        val offX = remember { mutableStateOf(0f) }
        val density = LocalDensity.current
        Box(
            Modifier
                .fillMaxWidth()
                .height(itemH),
            contentAlignment = Alignment.TopStart,
        ) {
            // The hint floats 26dp above the top of the centred row, outside the row's own height.
            if (hintText && isCenter) {
                Text(
                    text = L(lang, "Солға сырғытсаңыз — сақталады ⭐, оңға — өшіріледі", "Смахните влево — сохранится ⭐, вправо — удалится", "Swipe left to save ⭐, right to remove"),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = -26.dp)
                        .clip(RoundedCornerShape(50))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
            Row(
                Modifier
                    .fillMaxSize()
                    .offset {
                        // The drag offset and, for the centred row only, `hintX` converted to
                        // pixels are added and then rounded to whole pixels.
                        IntOffset(
                            (offX.value + if (isCenter) with(density) { hintX.toPx() } else 0f).roundToInt(),
                            0,
                        )
                    }
                    .graphicsLayer {
                        // The scale shrinks from 1 at the centre to 0.87 at full distance, and
                        // alpha falls from 1 to 0.6. At distF 0.5 this gives scale 0.935, alpha
                        // 0.8 and a 1.5dp blur.
                        val s = 1f - distF * 0.13f
                        scaleX = s
                        scaleY = s
                        alpha = 0.6f + 0.4f * (1f - distF)
                    }
                    .blur((distF * 3f).dp)
                    .pointerInput(item.slug) {
                        // Keying on the slug restarts gesture detection when the row shows a
                        // different category. Consuming each change keeps enclosing handlers from
                        // also acting on the drag.
                        detectHorizontalDragGestures(
                            onDragStart = { offX.value = 0f },
                            onHorizontalDrag = { change, dragAmount ->
                                change.consume()
                                offX.value += dragAmount
                            },
                            onDragEnd = {
                                val th = 110f
                                when {
                                    // The 110-pixel threshold is signed: a drag past −110 saves
                                    // and one past +110 removes. A smaller drag does nothing, and
                                    // the offset is reset in every case.
                                    offX.value < -th -> setSaved(item.slug, true)
                                    offX.value > th -> setSaved(item.slug, false)
                                }
                                offX.value = 0f
                            },
                            onDragCancel = { offX.value = 0f },
                        )
                    }
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (isCenter) Color(0xFF015CC8).copy(0.14f) else cardColor())
                    .border(1.dp, if (isCenter) Color(0xFF015CC8).copy(0.45f) else Color.Transparent, RoundedCornerShape(20.dp))
                    .clickable(
                        onClick = {
                            if (isCenter) vm.openCategory(item.slug)
                            else scope.launch { state.animateScrollToItem(index) }
                        },
                    )
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The icon tile is amber with black tint in the saved tab and blue with white tint
                // otherwise.
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (savedTab) Color(0xFFFFC107) else Color(0xFF015CC8)),
                    contentAlignment = Alignment.Center,
                ) { Icon(categoryIcon(item.icon), null, Modifier.size(24.dp), tint = if (savedTab) Color.Black else Color.White) }
                Text(
                    categoryLabel(item.slug, lang),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // A star marks rows whose slug is in the saved set.
                if (saved.contains(item.slug)) {
                    Icon(Icons.Filled.Star, null, Modifier.size(20.dp), tint = Color(0xFFFFC107))
                }
                // A positive count is shown. Otherwise the badge shows the largest tier value, or
                // 0 when `tiers` is empty.
                Text(
                    (if (item.count > 0) item.count else item.tiers.maxOrNull() ?: 0).toString(),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = mutedColor(),
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                )
            }
        }
    }
}
