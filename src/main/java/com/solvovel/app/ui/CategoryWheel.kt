/*
 * Builds a Compose category picker made of a search field, an all/saved toggle and a vertical
 * snapping list drawn as a rotating reel. CategoryWheel holds the state: the saved slug set
 * mirrored to SharedPreferences, the filter flag, the query and the shared list scroll state. It
 * passes that state down to Wheel, which draws the rows and reports swipe-to-save toggles back
 * through onSavedChange. The row nearest the viewport middle is derived from layout info as the
 * list scrolls. Tapping that row calls the view model's openTier, and tapping any other row
 * scrolls it to the middle. A first-run effect shakes the centred row sideways once, then writes a
 * preference flag so the hint does not repeat.
 */
package com.solvovel.app.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddRoad
import androidx.compose.material.icons.filled.Accessible
import androidx.compose.material.icons.filled.AltRoute
import androidx.compose.material.icons.filled.ArrowCircleUp
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.DriveEta
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.NotificationImportant
import androidx.compose.material.icons.filled.PedalBike
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.RoomService
import androidx.compose.material.icons.filled.RvHookup
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Traffic
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.filled.TurnSlightRight
import androidx.compose.material.icons.filled.UTurnLeft
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.CategoryInfo
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Icon for a category key; unknown keys fall back to a grid.
 */
fun categoryIcon(key: String): ImageVector = when (key) {
    "sign_mandatory" -> Icons.Filled.ArrowCircleUp
    "sign_priority" -> Icons.Filled.Diamond
    "sign_prohibit" -> Icons.Filled.Block
    "sign_warning" -> Icons.Filled.Warning
    "sign_info" -> Icons.Filled.Info
    "sign_service" -> Icons.Filled.RoomService
    "sign_plate" -> Icons.Filled.Label
    "traffic_light" -> Icons.Filled.Traffic
    "marking" -> Icons.Filled.AddRoad
    "pedestrian" -> Icons.Filled.DirectionsWalk
    "medicine" -> Icons.Filled.MedicalServices
    "emergency" -> Icons.Filled.ReportProblem
    "towing" -> Icons.Filled.RvHookup
    "parking" -> Icons.Filled.LocalParking
    "speed" -> Icons.Filled.Speed
    "overtake" -> Icons.Filled.TurnSlightRight
    "intersection" -> Icons.Filled.AltRoute
    "route_bus" -> Icons.Filled.DirectionsBus
    "lanes" -> Icons.Filled.SwapHoriz
    "railway" -> Icons.Filled.Train
    "driver" -> Icons.Filled.DriveEta
    "law" -> Icons.Filled.Gavel
    "vehicle" -> Icons.Filled.DirectionsCar
    "manoeuvre" -> Icons.Filled.UTurnLeft
    "accessibility" -> Icons.Filled.Accessible
    "passenger" -> Icons.Filled.Groups
    "lights" -> Icons.Filled.Highlight
    "safety" -> Icons.Filled.VerifiedUser
    "special" -> Icons.Filled.NotificationImportant
    "residential" -> Icons.Filled.Home
    "highway" -> Icons.Filled.AddRoad
    "bicycle" -> Icons.Filled.PedalBike
    "cargo" -> Icons.Filled.LocalShipping
    "training" -> Icons.Filled.School
    "rules" -> Icons.Filled.Description
    else -> Icons.Filled.GridView
}

/**
 * Fixed row height. The list's vertical content padding is computed from it, so even the first and
 * last rows can settle in the middle.
 */
private val WheelItemHeight = 80.dp
/**
 * Gap between rows, and the padding above the counts row and below the footer hint.
 */
private val WheelSpacing = 10.dp

/**
 * Scroll-wheel category selector with search and a saved-only filter.
 * The row snapped to the centre is the active one; tapping it starts the test.
 */
@Composable
fun CategoryWheel(vm: AppViewModel, categories: List<CategoryInfo>) {
    val lang = vm.language
    val ctx = LocalContext.current
    // The "categories" preferences file holds both the saved slug set under "saved" and the
    // "swipeHintShown" flag. remember keeps one instance across recompositions.
    val prefs = remember { ctx.getSharedPreferences("categories", Context.MODE_PRIVATE) }
    // The set is copied with toSet, so the state holds its own immutable snapshot and changes only
    // by reassignment in onSavedChange. The non-null default means a first run yields an empty
    // set.
    var saved by remember { mutableStateOf(prefs.getStringSet("saved", emptySet())!!.toSet()) }
    var savedOnly by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }

    // Recomputed on every recomposition. In saved-only mode it keeps category order and drops
    // slugs not in saved, so it can become empty.
    val filtered = if (savedOnly) categories.filter { it.slug in saved } else categories
    // Hoisted here so the search effect and Wheel drive the same list.
    val listState = rememberLazyListState()
    // Scope used by Wheel to launch tap-to-centre scrolls outside any effect.
    val scope = rememberCoroutineScope()

    // Jump to the first category whose name contains the query.
    LaunchedEffect(query, savedOnly) {
        // The effect restarts whenever query or savedOnly changes, which cancels any scroll still
        // running. A blank or whitespace-only query leaves the position unchanged. For example, "
        // Speed" becomes "speed" and matches any label containing it in any case.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return@LaunchedEffect
        // Only the first match counts. The index is into filtered, which is the same list Wheel
        // receives, so it addresses the right row. No match means no scroll.
        val idx = filtered.indexOfFirst { categoryLabel(it.slug, lang).lowercase().contains(q) }
        if (idx >= 0) listState.animateScrollToItem(idx)
    }

    // One-time swipe hint: nudges the rows sideways, then remembers it was shown.
    val nudge = remember { Animatable(0f) }
    // Kept apart from nudge so Wheel applies the offset only while the hint runs. Afterwards rows
    // follow their drag offset alone.
    val showingNudge = remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once each time the composable enters. If the composable leaves
    // before the end, the flag is never written and the hint plays again next time.
    LaunchedEffect(Unit) {
        if (prefs.getBoolean("swipeHintShown", false)) return@LaunchedEffect
        delay(700)
        showingNudge.value = true
        // Four sequential 450 ms tweens run to -70, back to 0, to 70, and back to 0, about 1.8 s
        // in all. The values are pixels because they feed translationX.
        for (t in listOf(-70f, 0f, 70f, 0f)) nudge.animateTo(t, tween(450))
        delay(1400)
        showingNudge.value = false
        // Written asynchronously with apply. The early return above reads this flag on later
        // entries.
        prefs.edit().putBoolean("swipeHintShown", true).apply()
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // Each keystroke updates query and restarts the search effect. The close icon clears the
        // query, and an empty query causes no scroll.
        OutlinedTextField(
            value = query, onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            placeholder = { Text(L(lang, "Санатты іздеу", "Поиск категории", "Search a category")) },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            trailingIcon = { if (query.isNotEmpty()) Icon(Icons.Filled.Close, null, Modifier.clickable { query = "" }) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        // Saved-only filter
        Row(
            modifier = Modifier
                .fillMaxWidth().padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(12.dp)).background(cardColor()).padding(3.dp),
        ) {
            // Each segment is a pair of filter value and label. The saved label gets " · n" only
            // when at least one slug is saved; with 3 saved it ends in " · 3".
            listOf(false to L(lang, "Барлық санаттар", "Все категории", "All categories"),
                   true to (L(lang, "Сақталғандар", "Сохранённые", "Saved") +
                        (if (saved.isEmpty()) "" else " · ${saved.size}"))).forEach { (v, t) ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (savedOnly == v) MaterialTheme.colorScheme.surface else Color.Transparent)
                        .clickable { savedOnly = v }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The active segment is marked by semibold text on the surface colour.
                    Text(t, fontSize = 13.sp,
                        fontWeight = if (savedOnly == v) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }

        // Happens in saved-only mode when nothing matches, or when categories is empty. The wheel
        // is then replaced by a message about swiping left.
        if (filtered.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(30.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.StarBorder, null, Modifier.size(40.dp), Color(0xFFFFC107))
                Text(
                    L(lang, "Сақталған санат жоқ. Санатты солға сырғытсаңыз, осында сақталады.",
                        "Нет сохранённых. Смахните категорию влево — она сохранится здесь.",
                        "Nothing saved yet. Swipe a category left to save it here."),
                    color = mutedColor(), textAlign = TextAlign.Center,
                )
            }
        } else {
            // hintOffset is forced to 0 outside the hint so a leftover animation value cannot
            // shift rows. onSavedChange builds a new set and writes it to prefs. Unsaving the last
            // slug in saved-only mode empties filtered and swaps in the empty message.
            Wheel(
                model = vm,
                list = filtered,
                listState = listState,
                scope = scope,
                saved = saved,
                savedOnly = savedOnly,
                hintOffset = if (showingNudge.value) nudge.value else 0f,
                hintVisible = showingNudge.value,
                onSavedChange = { slug, on ->
                    saved = if (on) saved + slug else saved - slug
                    prefs.edit().putStringSet("saved", saved).apply()
                },
            )
        }
    }
}

/**
 * Draws the reel and reads listState.layoutInfo for both the centre index and each row's tilt,
 * fade and scale, so rows recompose as the list scrolls. It never changes saved itself; toggles go
 * out through onSavedChange, and test starts go to the view model.
 */
@Composable
private fun Wheel(
    model: AppViewModel,
    list: List<CategoryInfo>,
    listState: LazyListState,
    scope: CoroutineScope,
    saved: Set<String>,
    savedOnly: Boolean,
    hintOffset: Float,
    hintVisible: Boolean,
    onSavedChange: (String, Boolean) -> Unit,
) {
    val lang = model.language
    val density = LocalDensity.current
    // Keyed on list, so a new filtered list gets a fresh derived state. derivedStateOf notifies
    // readers only when the winning index changes, not on every scrolled pixel.
    val centerIndex by remember(list) {
        derivedStateOf {
            val info = listState.layoutInfo
            val mid = (info.viewportStartOffset + info.viewportEndOffset) / 2
            // Picks the visible item whose centre is closest to the viewport midpoint. With a
            // viewport of 0..600, the mid is 300; item centres at 250 and 340 are 50 and 40 away,
            // so the second wins. With nothing visible the result falls back to 0.
            info.visibleItemsInfo.minByOrNull { abs((it.offset + it.size / 2) - mid) }?.index ?: 0
        }
    }
    // getOrNull covers frames where the list has shrunk before centerIndex catches up.
    val active = list.getOrNull(centerIndex)

    Column(modifier = Modifier.fillMaxSize()) {
        // Counts
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = WheelSpacing),
        ) {
            Text("${list.size} ${L(lang, "санат", "категорий", "categories")}",
                 color = mutedColor(), fontSize = 14.sp, modifier = Modifier.weight(1f))
            // Uses the same rule as each row. A positive count is shown as is; otherwise the
            // largest tier value is used, or 0 when there are no tiers or no active row.
            Text(
                L(lang, "Таңдалғанда: ", "В выбранной: ", "Selected: ") +
                    "${(active?.let { if (it.count > 0) it.count else it.tiers.maxOrNull() } ?: 0)} " +
                    L(lang, "сұрақ", "вопр.", "questions"),
                color = mutedColor(), fontSize = 14.sp,
            )
        }

        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Half the height left over around one row. As vertical content padding, it lets the
            // first and last rows reach the middle. For a 500 dp box, (500 - 80) / 2 = 210 dp.
            val pad = ((this.maxHeight - WheelItemHeight) / 2).coerceAtLeast(0.dp)
            // Viewport height in pixels, used to normalise each row's distance from the middle.
            val viewportPx = with(density) { this@BoxWithConstraints.maxHeight.toPx() }
            // Makes flings come to rest snapped on an item instead of between items.
            val fling = rememberSnapFlingBehavior(lazyListState = listState)

            // Offscreen compositing makes the DstIn gradient mask only the list's own pixels and
            // not whatever lies behind it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .drawWithContent {
                        // Content is drawn first and the mask second. With DstIn, the gradient's
                        // alpha multiplies the rows, fading the top and bottom 22% to transparent
                        // and leaving the middle 56% fully visible.
                        drawContent()
                        drawRect(
                            brush = Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.22f to Color.Black, 0.78f to Color.Black,
                                1f to Color.Transparent,
                            ),
                            blendMode = BlendMode.DstIn,
                        )
                    },
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = pad),
                verticalArrangement = Arrangement.spacedBy(WheelSpacing),
                flingBehavior = fling,
            ) {
                // Keying by slug keeps per-row state such as dragX attached to its category when
                // the filter changes the list. LazyColumn keys must be unique, so duplicate slugs
                // would fail.
                items(list.size, key = WheelIndexedKey({ _, c -> (c as CategoryInfo).slug }, list), contentType = WheelIndexedContentType(list)) { i ->
                    val cat = list[i]
                    val layoutInfo = listState.layoutInfo
                    val mid = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
                    // Reads the current layout info. A row not yet among the visible items gets
                    // signedOffset 1 and is drawn like a fully distant row.
                    val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == i }
                    // Distance from the centre in half-viewports: 0 when centred, sign = below/above.
                    val signedOffset = if (itemInfo != null && viewportPx > 0f)
                        ((itemInfo.offset + itemInfo.size / 2f - mid) / (viewportPx / 2f)).coerceIn(-1f, 1f)
                    else 1f
                    // Runs from 1 at the middle down to 0 at half a viewport away or more. In a
                    // 600 px viewport, a row centred 150 px below the middle gives 150 / 300 = 0.5
                    // for both signedOffset and centerness.
                    val centerness = 1f - abs(signedOffset)
                    // Styling uses the shared centerIndex, not centerness, so exactly one row gets
                    // the card background, larger text and play icon.
                    val isCentered = i == centerIndex
                    val isSaved = cat.slug in saved
                    val count = if (cat.count > 0) cat.count else cat.tiers.maxOrNull() ?: 0
                    // Per-row drag offset. The drag handler clamps it to zero or below, so rows
                    // move only leftwards.
                    var dragX by remember { mutableStateOf(0f) }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(WheelItemHeight)
                            .graphicsLayer {
                                // signedOffset 0.5 tilts the row by -20°. The tilt is capped at
                                // ±40° because signedOffset is clamped to [-1, 1].
                                rotationX = signedOffset * -40f                    // tilt like a spinning reel
                                // The hint offset is added only to the centred row and only while
                                // the hint is visible.
                                translationX = dragX + if (hintVisible && isCentered) hintOffset else 0f
                                // Alpha spans 0.35 to 1 and scale spans 0.75 to 1. At centerness
                                // 0.5 that gives alpha 0.675 and scale 0.875.
                                alpha = 0.35f + 0.65f * centerness
                                val scale = 0.75f + 0.25f * centerness      // farther = smaller
                                scaleX = scale; scaleY = scale
                            }
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (isCentered) cardColor() else Color.Transparent)
                            .pointerInput(cat.slug, isSaved) {
                                // Keyed on slug and isSaved, so the gesture block restarts after a
                                // toggle and captures the new isSaved for the next swipe. The
                                // threshold is a quarter of the row width; a 400 px row must be
                                // dragged past -100 px. dragX resets on both end and cancel.
                                detectHorizontalDragGestures(
                                    onDragEnd = {
                                        // A long enough swipe to the left toggles the saved mark.
                                        if (dragX < -size.width / 4f) onSavedChange(cat.slug, !isSaved)
                                        dragX = 0f
                                    },
                                    onDragCancel = { dragX = 0f },
                                ) { _, delta -> dragX = (dragX + delta).coerceAtMost(0f) }
                            }
                            .clickable {
                                // The centred row starts its test; any other row is scrolled to the centre.
                                if (isCentered) {
                                    // Passes the category's mandatoryTier and the source tag
                                    // "wheel" to the view model.
                                    model.openTier(cat.slug, cat.mandatoryTier, from = "wheel")
                                } else {
                                    // Because of the vertical content padding, scrolling item i to
                                    // the first position places it in the middle. It then becomes
                                    // centerIndex, and a second tap starts the test.
                                    scope.launch { listState.animateScrollToItem(i) }
                                }
                            }
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Unknown slugs get the grid fallback from categoryIcon.
                        Icon(categoryIcon(cat.slug), null, Modifier.size(40.dp), MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                categoryLabel(cat.slug, lang),
                                fontSize = if (isCentered) 20.sp else 17.sp,
                                fontWeight = if (isCentered) FontWeight.Bold else FontWeight.SemiBold,
                                lineHeight = 21.sp,
                            )
                            // The question line is hidden when neither count nor tiers give a
                            // positive number.
                            if (count > 0) {
                                Text("$count " + L(lang, "сұрақ", "вопросов", "questions"),
                                    fontSize = 12.sp,
                                    color = mutedColor(),
                                )
                            }
                        }
                        // The star is hidden in saved-only mode, where every row is saved anyway.
                        if (isSaved && !savedOnly) {
                            Icon(Icons.Filled.Star, null, Modifier.size(20.dp), Color(0xFFFFC107))
                        }
                        if (isCentered) {
                            Icon(Icons.Filled.PlayArrow, null, Modifier.size(32.dp), MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        }

        // The footer hint sits below the weighted wheel box, so it stays visible whatever the list
        // height.
        Text(
            L(lang, "Ортадағы санатты басыңыз — тест бірден басталады",
                "Нажмите на категорию в центре — тест начнётся сразу",
                "Tap the category in the middle to start"),
            color = mutedColor(), fontSize = 12.5.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = WheelSpacing),
        )
    }
}
