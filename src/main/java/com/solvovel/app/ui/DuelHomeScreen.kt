/*
 * Renders the "Test together" lobby: it loads the friend list once and lets the user invite one
 * friend at a time (buildDuelHomeList and its rows), find a random opponent or play the bot.
 * pending holds the invited friend's id, countdown the seconds left, duelId the room the server
 * made, and countdownJob the coroutine that ticks the countdown down. While a room is pending, a
 * watcher polls it: once the friend accepts, the duel opens for the host too; a refusal resets the
 * state with a message. The cancel button, the system back gesture and leaving the screen all stop
 * the countdown and leave the room.
 */
package com.solvovel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.contacts
import com.solvovel.app.data.duelState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Prefers a non-blank nickname. A null, empty or whitespace-only nickname falls back to username,
 * so a nickname of "  " with username "user42" gives "user42".
 */
fun SocialUser.shownName(): String = nickname?.takeIf { it.isNotBlank() } ?: username

// Экран «Тест вдвоём» — дуэли с друзьями.
const val DUEL_INVITE_SECONDS = 10

/**
 * Reads vm.language on each composition and passes it to every L call, so all labels follow the
 * view model's current language.
 */
@Composable
fun DuelHomeScreen(vm: AppViewModel) {
    val lang = vm.language
    // This scope belongs to the composition, so a countdown launched from a button click is also
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Null hides the message row entirely. It is cleared when a new invite starts and set by the
    // invite, its timeout or the watcher.
    val message = remember { mutableStateOf<String?>(null) }     // сообщение для пользователя
    // This is a snapshot state list, so clearing and refilling it after the load recomposes the
    // list. Friend ids also serve as the LazyColumn item keys.
    val friends = remember { mutableStateListOf<SocialUser>() }
    // Stays false until the contacts request finishes, whether it succeeds or fails, and the
    // spinner shows until then.
    val friendsLoaded = remember { mutableStateOf(false) }
    // Holds the running countdown so that cancel, back or disposal can stop it.
    val countdownJob = remember { mutableStateOf<Job?>(null) }
    val duelId = remember { mutableIntStateOf(0) }

    // pending = id друга, которому отправлен вызов (и идёт обратный отсчёт), иначе null
    val pending = remember { mutableStateOf<Int?>(null) }
    // Seconds remaining, shown in the pending row. It starts at DUEL_INVITE_SECONDS and drops by
    // one each tick.
    val countdown = remember { mutableIntStateOf(0) }

    // сбрасывает состояние вызова и показывает итоговое сообщение
    fun finish(text: String?) {
        // Stops the timer first, so its loop cannot reset the state again. Clearing pending
        // re-enables every invite button; duelId 0 keeps the disposal from leaving the room.
        countdownJob.value?.cancel()
        countdownJob.value = null
        pending.value = null
        duelId.intValue = 0
        countdown.intValue = 0
        message.value = text
    }

    // Keyed on Unit, so the contacts request runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // An exception is captured instead of propagating. On failure the list keeps its current
        // contents, which are empty on first load.
        val r = runCatching { vm.api.contacts() }
        if (r.isSuccess) {
            // Clearing before addAll means a repeated load cannot duplicate entries, which would
            // also break the unique item keys.
            friends.clear()
            friends.addAll(r.getOrThrow().friends)
        }
        friendsLoaded.value = true
    }

    // The host's side of an invite: polls the pending room until the friend answers.
    LaunchedEffect(duelId.intValue) {
        val room = duelId.intValue
        while (room > 0 && duelId.intValue == room) {
            delay(1_000)
            val status = runCatching { vm.api.duelState(room).status }.getOrNull() ?: continue
            if (status == "waiting" || duelId.intValue != room) continue
            if (status == "declined" || status == "cancelled" || status == "expired") {
                finish(L(lang, "Досыңыз шақыруды қабылдамады", "Друг не принял приглашение", "Your friend did not accept"))
            } else {
                val full = runCatching { vm.api.duelState(room, full = true) }.getOrNull() ?: continue
                finish(null)
                vm.push(Route.DuelPlay(full))
            }
        }
    }

    // Выход из экрана — останавливаем текущий отсчёт и покидаем комнату.
    DisposableEffect(Unit) { DuelHomeDisposeEffect(countdownJob, duelId, vm) }

    // Системный «назад», пока висит вызов (pending задан), отменяет его.
    val backEnabled = pending.value != null
    // Remembered with scope and vm as keys, so the lambda is not rebuilt on each recomposition.
    // It still acts on live values because the state it touches is held by remember.
    val onBack: () -> Unit = remember(scope, vm) {
        DuelHomeCancelAction(scope, countdownJob, duelId, vm, pending, countdown, message)
    }
    // Back is intercepted only while pending is set. Otherwise back behaves as it does without
    // this handler.
    BackHandler(enabled = backEnabled, onBack = onBack)

    // The top bar back calls vm.pop; leaving the screen then ends a pending invite.
    Scaffold(
        topBar = {
            ScreenTopBar(L(lang, "Бірге тест", "Тест вдвоём", "Test together"), onBack = { vm.pop() })
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The only entry to the bot game from this screen.
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(cardColor())
                        .clickable { vm.push(Route.BotDuel) }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Icon(Icons.Filled.Memory, contentDescription = null)
                    Column(Modifier.weight(1f)) {
                        Text(
                            L(lang, "Ботпен ойнау", "Играть с ботом", "Play against a bot"),
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp,
                        )
                        Text(
                            L(lang, "PP қосылмайды", "PP не начисляется", "No PP is awarded"),
                            color = mutedColor(),
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            buildDuelHomeList(friends, lang, vm, pending, message, friendsLoaded, scope, countdown, countdownJob, duelId, this)
        }
    }
}
