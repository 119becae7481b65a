/*
 * Runs a step-by-step guided tour over the home screen. Elements marked with tourTarget write
 * their root-coordinate bounds into HomeTour.bounds, keyed by id. HomeTourOverlay waits briefly,
 * starts at step 0, and dims everything except a rounded hole around the current target. It
 * scrolls that target toward the middle and places an explanation card below or above it. The Next
 * and Skip buttons change the shared HomeTour.step, and finishing stores a per-user flag in the
 * "tour" preferences so the tour does not start again.
 */
package com.solvovel.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Runs after every layout pass, so the stored bounds always follow the element's latest position.
 * Two elements with the same id overwrite each other's entry.
 */
fun Modifier.tourTarget(id: String): Modifier =
    onGloballyPositioned { HomeTour.bounds[id] = it.boundsInRoot() }

@Composable
fun HomeTourOverlay(vm: AppViewModel, scroll: ScrollState) {
    val lang = vm.language
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("tour", android.content.Context.MODE_PRIVATE) }
    // A missing dashboard gives userId 0, so until it loads the done flag is read and written
    // under a key shared by every user.
    val userId = vm.dashboard?.userId ?: 0
    val doneKey = "homeDone2-$userId"

    // Тур басталмас бұрын шағын кідіріс — layout элементтері өз шекараларын тіркеп үлгеруі үшін.
    LaunchedEffect(doneKey) {
        // Clearing the step first means a change of user hides any tour that was showing before
        // the new user's flag is checked.
        HomeTour.step = null
        if (!prefs.getBoolean(doneKey, false)) {
            kotlinx.coroutines.delay(1200)
            // Step 0 is set only if nothing else changed the step during the 1200 ms wait.
            if (HomeTour.step == null) HomeTour.step = 0
        }
    }

    // The overlay's own root position and size, kept so that root-coordinate target bounds can be
    // converted into overlay space.
    var box by remember { mutableStateOf(Offset.Zero) }       // overlay-дің экранға қатысы
    var boxSize by remember { mutableStateOf(Size.Zero) }
    // With no current target the overlay draws nothing, so clicks reach the screen beneath it.
    val id = HomeTour.currentId ?: return

    // id өзгерген сайын мақсатты элементті overlay ортасына айналдыру;
    // ондай элемент тіркелмесе — ештеңе істемейміз.
    LaunchedEffect(id) {
        val r = HomeTour.bounds[id] ?: return@LaunchedEffect
        // Distance from the overlay's vertical centre to the target's centre. For example, target
        // centre y = 900, box.y = 0 and height 1600 give 900 − 800 = 100, so the view scrolls 100
        // px further.
        val centerInBox = r.center.y - (box.y + boxSize.height / 2)
        // Clamping keeps the scroll position inside 0..maxValue when the target sits near the top
        // or bottom of the content.
        scroll.animateScrollTo((scroll.value + centerInBox.toInt()).coerceIn(0, scroll.maxValue))
    }

    val density = androidx.compose.ui.platform.LocalDensity.current
    // The hole extends 8 dp past the target on each side, so the outline does not touch the
    // element.
    val pad = with(density) { 8.dp.toPx() }
    val interaction = remember { MutableInteractionSource() }

    Box(
        Modifier.fillMaxSize()
            .onGloballyPositioned { box = it.boundsInRoot().topLeft
                boxSize = it.boundsInRoot().size }
            .clickable(interactionSource = interaction, indication = null) { /* астындағы элементтерге басуды өткізбеу */ },
        contentAlignment = Alignment.TopStart
    ) {
        // мақсат шекаралары root координатасында — overlay координатасына ауыстырамыз
        val r = HomeTour.bounds[id]
        // Without registered bounds there is no hole, and the whole screen is dimmed.
        val hole = if (r == null) null else {
            androidx.compose.ui.geometry.Rect(
                r.left - box.x - pad, r.top - box.y - pad,
                r.right - box.x + pad, r.bottom - box.y + pad)
        }
        Canvas(Modifier.fillMaxSize()) {
            // EvenOdd: үлкен тіктөртбұрыш минус дөңгелектелген тесік
            val path = androidx.compose.ui.graphics.Path().apply { fillType = PathFillType.EvenOdd }
            // Under the even-odd fill rule, the area covered by both the full rectangle and the
            // hole counts as outside, so the hole stays clear.
            path.addRect(androidx.compose.ui.geometry.Rect(Offset.Zero, size))
            if (hole != null) {
                path.addRoundRect(RoundRect(hole, CornerRadius(18.dp.toPx())))
            }
            drawPath(path, color = Color.Black.copy(alpha = 0.68f))
            if (hole != null) {
                // A 2 dp white stroke is drawn on the hole's edge so the cut-out stands out
                // against the dim layer.
                drawRoundRect(Color.White.copy(alpha = 0.9f),
                    topLeft = hole.topLeft, size = hole.size,
                    cornerRadius = CornerRadius(18.dp.toPx()),
                    style = Stroke(2.dp.toPx()))
            }
        }

        // Тек modes-қадамда: “3 режим” үстінде қолдың жеңіл анимациясы.
        // Тек иллюстрация, басуды ұстамайды.
        if (id == "modes" && hole != null) {
            val t = rememberInfiniteTransition(label = "swipe")
            // Moves from −1 to 1 and back over 900 ms each way, giving a back-and-forth swipe.
            val sweep by t.animateFloat(
                initialValue = -1f, targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
                label = "x")
            val handSize = 48.dp
            // Half of the 48 dp icon size, used to centre the hand on the hole's centre line. The
            // hand sways up to 30 % of the hole width to either side and sits just above the
            // hole's bottom edge.
            val handPx = with(density) { 24.dp.toPx() }
            Icon(Icons.Filled.TouchApp, null, tint = Color.White,
                modifier = Modifier.size(handSize).offset {
                    androidx.compose.ui.unit.IntOffset(
                        x = (hole.center.x - handPx + sweep * hole.width * 0.3f).toInt(),
                        y = (hole.bottom - handPx * 1.2f).toInt())
                })
        }

        // Түсініктеме картасы: мақсаттың астында орын жетпесе — оның үстінде
        val (title, body) = HomeTour.text(id, lang)
        val boxHeightPx = boxSize.height
        val cardHeightApprox = with(density) { 210.dp.toPx() }
        // The 210 dp figure is an estimate of the card's height. For example, at a density of 2.5
        // (525 px), a hole bottom of 1600 and a box height of 2000 give 2125 ≥ 2000, so the card
        // goes above.
        val showAbove = hole != null && hole.bottom + cardHeightApprox >= boxHeightPx
        val cardTopPx = when {
            hole == null -> 0f
            // In that example, a hole top of 1400 gives 1400 − 500 = 900 px. The result is held at
            // 12 px or more so the card never starts above the overlay.
            showAbove -> (hole.top - with(density) { 200.dp.toPx() }).coerceAtLeast(12f)
            else -> hole.bottom + with(density) { 12.dp.toPx() }
        }
        Column(
            modifier = Modifier.offset {
                androidx.compose.ui.unit.IntOffset(
                    x = with(density) { 16.dp.roundToPx() },
                    y = cardTopPx.toInt())
            }
                .widthIn(max = 380.dp)
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(18.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            Text(body, fontSize = 14.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the 1-based step against the total number of ids, so step 0 of 5 reads
                // "1/5".
                Text("${(HomeTour.step ?: 0) + 1}/${HomeTour.ids.size}", fontSize = 12.sp,
                    color = mutedColor(), modifier = Modifier.weight(1f))
                TextButton(onClick = { finishTour(prefs, doneKey) }) {
                    Text(L(lang, "Өткізу", "Пропустить", "Skip"), color = mutedColor())
                }
                // On the last step the button finishes the tour instead of moving past the end of
                // ids.
                Button(onClick = {
                    val next = (HomeTour.step ?: 0) + 1
                    if (next < HomeTour.ids.size) HomeTour.step = next
                    else finishTour(prefs, doneKey)
                }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF015CC8))) {
                    // This repeats the button's own check, so the label turns into the finishing
                    // text exactly when a press would finish the tour.
                    val nextLabel = if ((HomeTour.step ?: 0) + 1 < HomeTour.ids.size)
                        L(lang, "Келесі", "Далее", "Next")
                    else L(lang, "Түсінікті", "Понятно", "Got it")
                    Text(nextLabel, color = Color.White)
                }
            }
        }
    }
}

/**
 * Skip and completion both end here. Clearing the step hides the overlay, and the flag keeps the
 * first LaunchedEffect from starting the tour again for this user. apply() saves the flag in the
 * background.
 */
private fun finishTour(prefs: android.content.SharedPreferences, doneKey: String) {
    HomeTour.step = null
    prefs.edit().putBoolean(doneKey, true).apply()
}
