/*
 * The body of the duel screen: both players' scores, then the current question with both picks,
 * the explanation and Next once both have answered, or the result when the questions run out or
 * the opponent leaves. On the result, a player who is not yet the opponent's friend can send a
 * friend request. A pick shows at once (pendingPick) and is kept once the server has it.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.DuelPick
import com.solvovel.app.data.DuelState
import com.solvovel.app.data.Question
import com.solvovel.app.data.duelAnswer
import com.solvovel.app.data.explanation
import com.solvovel.app.data.text
import com.solvovel.app.ui.theme.pddGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the scores, the current question and the result view. It owns no state of its own: idx,
 * duel and answered come in with change callbacks, while busy and pendingPick are states shared
 * with the caller. A tap writes to pendingPick and busy at once, and the server's reply reaches
 * the caller through onDuelChange.
 */
@Composable
internal fun DuelPlayContent(
    total: Int, language: String, myCorrect: Int, theirCorrect: Int, model: AppViewModel,
    current: Question?, leftByOther: Boolean, youLabel: String, opponentName: String,
    idx: Int, onIdxChange: (Int) -> Unit, duel: DuelState, onDuelChange: (DuelState) -> Unit,
    answered: Int, onAnsweredChange: (Int) -> Unit, scope: CoroutineScope,
    busy: MutableState<Boolean>, pendingPick: MutableState<DuelPick?>, padding: PaddingValues,
) {
    Column(Modifier.padding(padding).fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            PlayerBadge(youLabel, null, myCorrect, pddGreen, Modifier.weight(1f))
            // Keeps the counter within range. For example, total 10 and idx 10 shows "10 / 10",
            // and total 0 shows "1 / 0" instead of a higher index.
            Text("${minOf(idx + 1, maxOf(total, 1))} / $total", fontWeight = FontWeight.SemiBold)
            PlayerBadge(opponentName, duel.opponent?.avatarUrl, theirCorrect, Color(0xFFFF9500), Modifier.weight(1f))
        }
        // Either flag replaces the question view with the result. return@Column skips the question
        // block, which also lets the code below treat current as non-null.
        if (leftByOther || current == null) {
            if (leftByOther) Text(L(language, "Қарсылас тесттен шықты", "Соперник вышел из теста", "Your opponent left the test"),
                Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = mutedColor())
            DuelFriendCard(model, duel, language, opponentName, scope)
            // The trailing lambda runs model.pop() when the result view reports that it is done.
            DuelResult(language, myCorrect, theirCorrect) { model.pop() }
            return@Column
        }
        // The server's pick stays; the pending one shows only while it is on its way.
        val myPick = duel.mine[idx] ?: pendingPick.value
        val theirPick = duel.theirs[idx]
        // Uses duel.mine rather than myPick, so a pick still in flight never counts as answered.
        // The explanation and Next wait until the server has recorded this player's pick.
        val both = duel.mine[idx] != null && theirPick != null
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            QuestionTitle(model, current)
            for (answer in current.answers) {
                // Coloring follows myPick, so the tapped answer is highlighted at once, before the
                // server replies.
                val answerColor = answerColor(myPick?.position, answer)
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(answerColor)
                        .clickable(myPick == null && !busy.value) {
                            // Copies idx before launching, so the request names the question that
                            // was tapped even if idx changes before the coroutine runs.
                            val i = idx
                            busy.value = true
                            pendingPick.value = DuelPick(answer.position, answer.isCorrect)
                            // The answered count goes up on the tap itself, before the request is
                            // sent.
                            onAnsweredChange(answered + 1)
                            scope.launch {
                                runCatching { model.api.duelAnswer(duel.roomId, i, answer.position) }
                                    .onSuccess { onDuelChange(it.copy(opponent = it.opponent ?: duel.opponent, mine = duel.mine + it.mine)) }
                                    .onFailure { model.reportError(it) }
                                // Both states are cleared after success and after failure. On
                                // success the server pick in duel.mine takes over. On failure
                                // myPick is null again, so the answers become tappable.
                                pendingPick.value = null
                                busy.value = false
                            }
                        }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(answer.text(language), Modifier.weight(1f))
                    if (myPick?.position == answer.position) PickChip(null, youLabel)
                    // The opponent's pick shows only once both have answered, so it can't be copied.
                    if (both && theirPick?.position == answer.position) PickChip(duel.opponent?.avatarUrl, opponentName)
                }
            }
            // The label switches to "finish" on the last question. For example, total 10 and idx 9
            // gives 10 >= 10. Either way the button asks the caller to move to idx + 1.
            if (both) {
                Text(current.explanation(language), Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(cardColor()).padding(14.dp), color = mutedColor())
                PrimaryButton(tr(if (idx + 1 >= total) "finish" else "next", language), { onIdxChange(idx + 1) })
            } else if (myPick != null) {
                Text(L(language, "$opponentName жауабын күтеміз…", "Ждём ответа: $opponentName…", "Waiting for $opponentName…"), color = mutedColor())
            }
        }
    }
}

/** Offers a friend request to an opponent who is not a friend yet; closes 3 s after it is sent. */
@Composable
private fun DuelFriendCard(model: AppViewModel, duel: DuelState, language: String, opponentName: String, scope: CoroutineScope) {
    // Stays null until a request result arrives. The value "friends" picks a different message
    // from any other non-null value.
    val friendSent = remember { mutableStateOf<String?>(null) }
    val friendClosed = remember { mutableStateOf(false) }
    // The key restarts the effect each time friendSent changes, starting from the first null. The
    // effect is called before the early return below, so it stays in composition even when the
    // card draws nothing.
    LaunchedEffect(friendSent.value) { duelPlayFriendClose(friendSent, friendClosed) }
    val opponent = duel.opponent
    // Nothing is drawn with no opponent, with an existing friendship, or once the card has been
    // closed.
    if (opponent == null || duel.friendship == "friends" || friendClosed.value) return
    Row(
        Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(16.dp)).background(cardColor()).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(opponent.avatarUrl, 36.dp)
        Text(
            when (friendSent.value) {
                null -> L(language, "$opponentName досыңыз болсын ба?", "Добавить $opponentName в друзья?", "Add $opponentName as a friend?")
                "friends" -> L(language, "Енді сіздер доссыздар", "Теперь вы друзья", "You are friends now")
                else -> L(language, "Сұраныс жіберілді", "Запрос отправлен", "Request sent")
            },
            Modifier.weight(1f),
        )
        // The Add button exists only while friendSent is null. Once a value arrives the button
        // disappears, so this card cannot send a second request.
        if (friendSent.value == null) Text(
            L(language, "Қосу", "Добавить", "Add"),
            Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primary)
                .clickable { scope.launch { sendFriendRequest(model, opponent, friendSent) } }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp,
        )
    }
}
