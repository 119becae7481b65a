/*
 * The lobby's random-opponent card. A tap asks the server for a random opponent: when another
 * player is already searching, the duel opens at once; otherwise the card waits in a room of its
 * own until someone joins. A second tap, or leaving the lobby (DuelRandomDisposable), stops the
 * search and leaves that room.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.RemoteFlags
import com.solvovel.app.data.duelLeave
import com.solvovel.app.data.duelRandom
import com.solvovel.app.data.duelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DuelRandomCard(model: AppViewModel, enabled: Boolean) {
    if (!RemoteFlags.on("duel_random_enabled")) return
    val lang = model.language
    val scope = rememberCoroutineScope()
    val job = remember { mutableStateOf<Job?>(null) }
    val room = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) { DuelRandomDisposable(job, room, model) }
    val searching = job.value != null
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(cardColor())
            .alpha(if (enabled || searching) 1f else 0.5f)
            .clickable(enabled || searching) {
                job.value?.let { it.cancel(); job.value = null; leaveRoom(room, model); return@clickable }
                job.value = scope.launch {
                    try {
                        var state = model.api.duelRandom()
                        room.intValue = state.roomId
                        while (state.status == "waiting") {
                            delay(1_000)
                            state = model.api.duelState(room.intValue)
                        }
                        // The player who joins gets the questions at once; the one who waited
                        // asks for them.
                        if (state.questions == null) state = model.api.duelState(room.intValue, full = true)
                        room.intValue = 0
                        if (state.status == "active") model.push(Route.DuelPlay(state))
                    } catch (e: Exception) {
                        model.reportError(e)
                        leaveRoom(room, model)
                    }
                    job.value = null
                }
            }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(Icons.Filled.Group, contentDescription = null)
        Column(Modifier.weight(1f)) {
            Text(L(lang, "Кездейсоқ қарсылас", "Случайный соперник", "Random opponent"), fontWeight = FontWeight.Bold, fontSize = 17.sp)
            Text(
                if (searching) L(lang, "Қарсылас ізделуде… Тоқтату үшін басыңыз", "Ищем соперника… Нажмите, чтобы отменить", "Looking for an opponent… Tap to stop")
                else L(lang, "Кез келген ойыншымен бірге тест", "Тест вдвоём с любым игроком", "Test together with any player"),
                color = mutedColor(),
                fontSize = 12.sp,
            )
        }
    }
}

/** Leaves a room that is still held (above 0) from a detached scope, as the screen may be gone. */
internal fun leaveRoom(roomState: MutableIntState, vm: AppViewModel) {
    val room = roomState.intValue
    if (room <= 0) return
    roomState.intValue = 0
    CoroutineScope(Dispatchers.IO).launch { runCatching { vm.api.duelLeave(room) } }
}
