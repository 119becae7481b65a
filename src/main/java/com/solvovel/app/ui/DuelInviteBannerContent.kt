/*
 * Shows a sliding top banner for each duel invite that arrives through
 * Notifications.pendingDuelInvitesState. The banner counts down from ten seconds and hides itself
 * when the count runs out. DuelInviteBanner owns the shared invite and countdown state and the
 * coroutine scope, and passes them to DuelInviteBannerContent, which draws the host, a countdown
 * ring, and decline and accept buttons. Setting the invite state to null is the one way to end the
 * banner: the timer, the decline path and the accept path all use it. Accepting first hides the
 * banner, then calls acceptDuelInvite, which reports the answer to the repository and either shows
 * an error notice or posts an accepted event.
 */
package com.solvovel.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solvovel.app.data.DuelInvite
import com.solvovel.app.ui.theme.pddGreen
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Suspends until the repository answers for this invite id with true. A non-null error is shown
 * through Notify with openDuelPvp false, and only a call with no error posts the accepted event.
 */
private suspend fun acceptDuelInvite(model: AppViewModel, invite: DuelInvite, lang: String) {
    val result: RemoteResult<Unit> = model.repo.respondToDuelInvite(invite.id, true)
    val error = result.errorOrNull()
    if (error != null) {
        Notify.show(
            title = L(lang, "\u049a\u0430\u0442\u0435 \u0448\u044b\u049b\u0442\u044b", "\u041e\u0448\u0438\u0431\u043a\u0430", "Something went wrong"),
            body = error,
            openDuelPvp = false
        )
    } else {
        // The event carries the host's id, not the invite's id.
        PddEvents.postDuelInviteAccepted(invite.host.id)
    }
}

/**
 * Nulling the state makes AnimatedVisibility slide the banner out. It also ends the countdown loop
 * for that invite, because invite.value no longer equals the invite the loop started with.
 */
private fun hideBanner(invite: MutableState<DuelInvite?>) {
    invite.value = null
}

@Composable
fun DuelInviteBanner(lang: String) {
    val model: AppViewModel = viewModel()
    val invite = remember { mutableStateOf<DuelInvite?>(null) }
    val scope = rememberCoroutineScope()
    // Starts at 10 to match the divisor in the progress ring, so a full count draws a full circle.
    val countdown = remember { mutableIntStateOf(10) }
    // The Unit key starts the collector once and keeps it for as long as the banner stays in
    // composition.
    LaunchedEffect(Unit) {
        // collectLatest cancels the block still running for an older invite when a new value
        // arrives. The new invite then replaces the old one and its countdown starts again from
        // 10, rather than two loops running at once.
        Notifications.pendingDuelInvitesState.collectLatest { pendingInvite: DuelInvite? ->
            invite.value = pendingInvite
            countdown.intValue = 10
            if (pendingInvite != null) {
                // The loop runs at most ten one-second steps, about ten seconds in all. It stops
                // early once the banner is hidden or replaced by another value.
                while (countdown.intValue > 0 && invite.value == pendingInvite) {
                    delay(1000L)
                    countdown.intValue--
                }
                // Hides the banner only if the same invite is still showing, so a banner already
                // cleared by a button is left alone.
                if (invite.value == pendingInvite) {
                    hideBanner(invite)
                }
            }
        }
    }
    // The slide lambdas return twice the banner height, negated. An 80 px tall banner therefore
    // moves between -160 px and its resting place.
    AnimatedVisibility(
        visible = invite.value != null,
        enter = slideInVertically { -it * 2 },
        exit = slideOutVertically { -it * 2 },
        modifier = Modifier.fillMaxWidth()
    ) {
        DuelInviteBannerContent(invite, scope, model, lang, countdown)
    }
}

@Composable
private fun AnimatedVisibilityScope.DuelInviteBannerContent(
    invite: MutableState<DuelInvite?>,
    scope: CoroutineScope,
    model: AppViewModel,
    lang: String,
    countdown: MutableIntState
) {
    // Draws nothing when there is no invite. The value is read once, so the buttons act on the
    // invite that was current when this content was composed.
    val current = invite.value ?: return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 18.dp,
                    shape = RoundedCornerShape(24.dp)
                )
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF2A2A2E).copy(alpha = 0.94f))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            PresenceAvatar(
                avatarUrl = current.host.avatarUrl,
                online = current.host.online,
                size = 44.dp
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = current.host.shownName(),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = L(
                        lang,
                        "Сізді «Тест вдвоем»-ға шақырып жатыр",
                        "Приглашает вас на «Тест вдвоём»",
                        "Invites you to Test together"
                    ),
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 13.sp,
                    maxLines = 2
                )
            }
            Box(
                modifier = Modifier.size(30.dp),
                contentAlignment = Alignment.Center
            ) {
                // The lambda reads the countdown at draw time and maps it to a fraction, so a
                // count of 7 gives 0.7 of a circle.
                CircularProgressIndicator(
                    progress = { countdown.intValue / 10f },
                    modifier = Modifier.fillMaxSize(),
                    color = Color.White,
                    strokeWidth = 3.dp,
                    trackColor = Color.White.copy(alpha = 0.18f)
                )
                // Clamps the shown number so it is never negative.
                Text(
                    text = maxOf(0, countdown.intValue).toString(),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(pddRed)
                    .clickable {
                        // Passes the captured invite, so the decline acts on the invite that was
                        // shown even if the state has changed since.
                        declineInvite(scope, invite, model, current)
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    tint = Color.White
                )
            }
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(pddGreen)
                    .clickable {
                        // Hides the banner before the network call, which stops the countdown loop
                        // at once. The captured current still carries the invite into
                        // acceptDuelInvite after the state is cleared.
                        hideBanner(invite)
                        scope.launch {
                            acceptDuelInvite(model, current, lang)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    tint = Color.White
                )
            }
        }
    }
}
