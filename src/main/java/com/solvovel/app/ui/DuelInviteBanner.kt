/*
 * Polls the server every two seconds for pending duel invites and shows the first unseen one as a
 * banner that slides in at the top of whatever screen is open. The public composable owns the
 * state: the current invite, a per-second countdown and the room ids already shown. Two effects
 * cooperate. The poller only fetches while no invite is displayed, and an effect keyed on the
 * invite's room id ticks the countdown down and declines when it reaches zero. The private
 * overload only draws the card and reports taps back through callbacks.
 */
package com.solvovel.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.DuelInvite
import com.solvovel.app.data.duelDecline
import com.solvovel.app.data.duelInvites
import com.solvovel.app.ui.theme.pddGreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Global banner that polls for incoming duel invites regardless of which screen the user is on.
 * Shows a sliding card at the top with the accept / decline buttons. Auto-declines after the
 * countdown the server set on the invite (10 s by default, clamped to 1..10 s).
 */
@Composable
fun DuelInviteBanner(vm: AppViewModel) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    var invite by remember { mutableStateOf<DuelInvite?>(null) }
    // Seconds left on the current invite; only the poller sets it and only the ticking effect
    // lowers it.
    var countdown by remember { mutableIntStateOf(0) }
    // Invites we already showed (so a late poll can't re-open one we declined or saw).
    val shownRoomIds = remember { HashSet<Int>() }

    // Clearing the invite hides the banner, lets the poller fetch again, and ends the ticking loop
    // because its room id check then fails.
    fun hide() {
        invite = null
    }

    // Hides before the network call so the banner reacts at once; the room id stays in
    // shownRoomIds, so this invite cannot come back.
    fun decline(declined: DuelInvite) {
        hide()
        // Best-effort: tell the server too; failures are ignored.
        scope.launch { runCatching { vm.api.duelDecline(declined.roomId) } }
    }

    // Poll the pending-invites endpoint while this composable is in composition.
    LaunchedEffect(Unit) {
        while (isActive) {
            if (invite == null) {
                try {
                    // Only the first invite of each response is considered; any others are picked
                    // up by later polls once this one is cleared.
                    val fetched = vm.api.duelInvites().firstOrNull()
                    // add returns false for a room id already in the set, so repeated results are
                    // dropped; the set is not Compose state and grows for as long as the
                    // composition lives.
                    if (fetched != null && shownRoomIds.add(fetched.roomId)) {
                        // For example, expiresIn 30 becomes 10, 0 becomes 1 and null becomes 10.
                        countdown = (fetched.expiresIn ?: DUEL_INVITE_SECONDS).coerceIn(1, DUEL_INVITE_SECONDS)
                        invite = fetched
                    }
                } catch (_: Throwable) { /* keep polling */ }
            }
            // Also runs after a failed fetch, so errors are retried at the same two-second pace.
            delay(2_000)
        }
    }

    // Auto-decline driven by the countdown returned by the server.
    LaunchedEffect(invite?.roomId) {
        // A new room id cancels and restarts this effect; with no invite it returns at once.
        val cur = invite ?: return@LaunchedEffect
        // Stops as soon as accept or decline clears the invite, so a dismissed invite is not
        // declined again later.
        while (isActive && invite?.roomId == cur.roomId) {
            delay(1_000)
            countdown -= 1
            // Trace: a countdown of 3 reaches 0 after three ticks, about three seconds, so decline
            // runs once and the loop breaks.
            if (countdown <= 0) {
                decline(cur)
                break
            }
        }
    }

    AnimatedVisibility(
        visible = invite != null,
        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
    ) {
        // While the exit animation runs the invite is already null, so the content draws nothing.
        val shown = invite ?: return@AnimatedVisibility
        // Resolves to the private overload by its parameter list; accept hides the banner, then
        // duelInviteAccept opens the duel (or the paywall).
        DuelInviteBanner(shown, countdown, lang, onAccept = {
            hide() // dismiss immediately so the accept button feels instant
            scope.launch { duelInviteAccept(vm, shown, lang) }
        }, onDecline = {
            decline(shown)
        })
    }
}

// The card: white text on a teal surface, an orange timer and a green accept button.
private val TealSurface = Color(0xFF0F766E)
private val Orange = Color(0xFFFF9500)
private val Green = pddGreen

@Composable
private fun DuelInviteBanner(
    invite: DuelInvite,
    countdown: Int,
    lang: String,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Any language other than "en" gets the Russian text.
    fun s(en: String, ru: String) = if (lang == "en") en else ru

    // A full-size box with TopCenter alignment pins the card to the top of the screen over the
    // current content.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = CardDefaults.cardColors(TealSurface, Color.White),
            shape = RoundedCornerShape(18.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    s("⚔ ${invite.host.shownName()} challenged you!", "⚔ ${invite.host.shownName()} вызывает вас на дуэль!"),
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(2.dp))
                // Keep it short: the banner sits at the top of the screen while the user is busy elsewhere.
                // The timer label is hidden once the countdown is zero or below.
                if (countdown > 0) {
                    Text(
                        s("${countdown}s left", "Осталось $countdown с"),
                        style = MaterialTheme.typography.labelSmall, color = Orange, fontWeight = FontWeight.Medium
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(onClick = onAccept, colors = ButtonDefaults.buttonColors(Green), modifier = Modifier.defaultMinSize(minHeight = 40.dp)) {
                        Text(s("⚔ Accept", "⚔ Принять"), fontWeight = FontWeight.Bold)
                    }
                    OutlinedButton(onClick = onDecline) { Text(s("Decline", "Отклонить")) }
                }
            }
        }
    }
}
