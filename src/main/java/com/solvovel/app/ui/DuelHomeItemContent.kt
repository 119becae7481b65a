/*
 * Renders one row of a lazy list of duel opponents, showing an Invite button or, for the invited
 * friend, a countdown and a Cancel button. Every row shares the same hoisted state holders, so at
 * most one invite is pending at a time and every other row locks itself. Tapping Invite
 * (duelHomeInvite) marks the friend pending, starts a DUEL_INVITE_SECONDS countdown coroutine and
 * asks the view model to send the invite. The view model's callback either stores the room id or
 * resets everything and shows an error. Cancel (duelHomeCancel) stops the countdown, asks the view
 * model to cancel the room if one was assigned, and clears the shared state.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.SocialUser
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The mutable holders are owned by the caller and passed to each row, so a write from one row
 * recomposes all rows that read them.
 */
internal class DuelHomeItemContent(
    val items: List<SocialUser>,
    val pendingFriend: MutableState<Int?>,
    val scope: CoroutineScope,
    val vm: AppViewModel,
    val lang: String,
    val secondsLeft: MutableIntState,
    val job: MutableState<Job?>,
    val pendingRoom: MutableIntState,
    val message: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
                val u = items[index]
                val isPending = pendingFriend.value == u.id
                // Another friend already has an invite pending
                val isLocked = pendingFriend.value != null && !isPending
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(cardColor())
                        .alpha(if (isLocked) 0.5f else 1f)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    PresenceAvatar(u.avatarUrl, u.online, 40.dp)

                    Column(Modifier.weight(1f)) {
                        Text(
                            u.shownName(),
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        // The countdown text reads secondsLeft, so each write by the countdown
                        // coroutine recomposes this row with the new number.
                        if (isPending) {
                            Text(
                                L(
                                    lang,
                                    "Жауап күтілуде · ${secondsLeft.intValue} с",
                                    "Ждём ответа · ${secondsLeft.intValue} с",
                                    "Waiting · ${secondsLeft.intValue}s"
                                ),
                                color = mutedColor(),
                                fontSize = 12.sp
                            )
                        } else if (isLocked) {
                            Text(
                                L(lang, "Әзірге қолжетімсіз", "Пока недоступно", "Not available yet"),
                                color = mutedColor(),
                                fontSize = 12.sp
                            )
                        }
                    }

                    if (isPending) {
                        Box(
                            Modifier
                                .clip(CircleShape)
                                .background(pddRed.copy(alpha = 0.14f))
                                .clickable(onClick = DuelHomeCancelAction(scope, job, pendingRoom, vm, pendingFriend, secondsLeft, message))
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        ) {
                            Text(
                                tr("cancel", lang),
                                color = pddRed,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        Box(
                            Modifier
                                .clip(CircleShape)
                                .background(if (isLocked) Color.Gray else MaterialTheme.colorScheme.onBackground)
                                .clickable(enabled = !isLocked, onClick = DuelHomeInviteAction(u, scope, pendingFriend, message, secondsLeft, job, vm, lang, pendingRoom))
                                .padding(horizontal = 16.dp, vertical = 8.dp)
                        ) {
                            Text(
                                L(lang, "Шақыру", "Пригласить", "Invite"),
                                color = if (isLocked) Color.White.copy(alpha = 0.7f) else MaterialTheme.colorScheme.background,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
    }
}

/** The Cancel tap of the pending row: stops the countdown, leaves the room and resets the row. */
internal fun duelHomeCancel(
    scope: CoroutineScope,
    job: MutableState<Job?>,
    pendingRoom: MutableIntState,
    vm: AppViewModel,
    pendingFriend: MutableState<Int?>,
    secondsLeft: MutableIntState,
    message: MutableState<String?>,
) {
    // The room id is read before pendingRoom is reset below; a value of 0 or less means no room
    // was assigned yet, so no cancel request is sent.
    val room = pendingRoom.intValue.takeIf { it > 0 }
    // Stopping the countdown keeps it from later resetting state or replacing the message after
    // the user has already cancelled.
    job.value?.cancel()
    job.value = null
    room?.let { scope.launch { vm.cancelDuel(it) } }
    pendingFriend.value = null
    pendingRoom.intValue = 0
    secondsLeft.intValue = 0
    message.value = null
}

/** The Invite tap of a row: sends the invite and counts down the time the friend has to accept. */
internal fun duelHomeInvite(
    scope: CoroutineScope,
    pendingFriend: MutableState<Int?>,
    message: MutableState<String?>,
    secondsLeft: MutableIntState,
    job: MutableState<Job?>,
    vm: AppViewModel,
    lang: String,
    pendingRoom: MutableIntState,
    u: SocialUser,
) {
    // Setting the pending friend first gives both the countdown's guard and the invite callback's
    // guard a value to compare against this user's id.
    pendingFriend.value = u.id
    message.value = L(lang, "Шақырылуда…", "Отправка приглашения…", "Sending invite…")

    job.value = scope.launch {
        // For sec 0 to 9 this writes 10, 9, …, 1 and waits one second each, so the invite times
        // out with the guest's banner after about ten seconds. The coroutine returns early once
        // the pending friend is cleared or changed by cancel, failure or another invite.
        repeat(DUEL_INVITE_SECONDS) { sec ->
            if (pendingFriend.value != u.id) return@launch
            secondsLeft.intValue = DUEL_INVITE_SECONDS - sec
            delay(1_000)
        }
        // After a timeout, all shared state returns to idle, the room is left so a late accept
        // finds it closed, and the message goes back to the list heading.
        val room = pendingRoom.intValue
        pendingFriend.value = null
        pendingRoom.intValue = 0
        secondsLeft.intValue = 0
        message.value = L(lang, "Қолжетімді ойыншылар", "Доступные игроки", "Available players")
        if (room > 0) vm.cancelDuel(room)
    }

    // The result is ignored unless this friend is still pending, so a late reply after a cancel or
    // timeout changes nothing. A non-blank error or a room id of 0 or less counts as failure. The
    // server's error text is shown when present, otherwise a generic message.
    vm.sendInvite(u.id) { error, room ->
        if (pendingFriend.value == u.id) {
            if (!error.isNullOrBlank() || room <= 0) {
                pendingFriend.value = null
                pendingRoom.intValue = 0
                secondsLeft.intValue = 0
                job.value?.cancel()
                job.value = null
                message.value = if (!error.isNullOrBlank()) error else
                    L(lang, "Шақыруды жіберу мүмкін болмады", "Не удалось отправить приглашение", "Could not send invite")
            } else {
                // The room id is kept so that Cancel can pass it to cancelDuel.
                pendingRoom.intValue = room
            }
        }
    }
}
