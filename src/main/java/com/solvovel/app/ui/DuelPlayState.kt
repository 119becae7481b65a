/*
 * Runs the answer flow of the PvP duel screen on Compose state holders. Small accessors read and
 * write the duel, index, loading and dialog state. chooseAnswer records a pick locally at once and
 * sends it to the server. The server reply is then merged into the state, or the pick is removed
 * on failure. Leaving sends a background leave request and pops the screen without waiting for it.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solvovel.app.data.Answer
import com.solvovel.app.data.DuelPick
import com.solvovel.app.data.DuelState
import com.solvovel.app.data.Question
import com.solvovel.app.data.duelAnswer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// — Состояние экрана дуэли: чтение и запись —
fun duelState(s: MutableState<DuelState>): DuelState = s.value

fun setDuelState(s: MutableState<DuelState>, v: DuelState) { s.value = v }

private fun currentIndex(s: MutableIntState): Int = s.intValue

private fun answeredCount(s: MutableIntState): Int = s.intValue

private fun setAnsweredCount(s: MutableIntState, v: Int) { s.intValue = v }

private fun isLoading(s: MutableState<Boolean>): Boolean = s.value

private fun setLoading(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun isConfirmVisible(s: MutableState<Boolean>): Boolean = s.value

fun setConfirmVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }

fun currentText(s: MutableState<String>): String = s.value

// ════════════════════════════════════════════════════
// PvP Дуэль
// ════════════════════════════════════════════════════

private fun pickMine(s: MutableState<DuelState>, index: Int): DuelPick? = duelState(s).mine[index]

private fun pickTheirs(s: MutableState<DuelState>, index: Int): DuelPick? = duelState(s).theirs[index]

private fun bothPicked(s: MutableState<DuelState>, index: Int): Boolean {
    // True only when both players have a stored pick for this question index.
    return pickMine(s, index) != null && pickTheirs(s, index) != null
}

/** Подтянуть результаты с сервера (его ответы + ответы соперника), сохранив локальные. */
internal fun mergeDuelState(duel: MutableState<DuelState>, fresh: DuelState) {
    // Server fields win, except opponent, which keeps the known value when the server sends null.
    // In mine, a server pick replaces a local pick at the same index, because map plus keeps the
    // right-hand entry.
    setDuelState(duel, fresh.copy(
        opponent = fresh.opponent ?: duelState(duel).opponent,
        mine = duelState(duel).mine + fresh.mine,
    ))
}

/** Выйти из дуэли на сервере, затем покинуть экран. */
internal fun leaveDuel(model: AppViewModel, duel: MutableState<DuelState>) {
    val room = duelState(duel).roomId
    // The room is read before popping, and duelPlayLeave swallows any failure of the leave request.
    CoroutineScope(Dispatchers.IO).launch {
        duelPlayLeave(model, room)
    }
    model.pop()
}

/** Записать ответ локально и отправить его на сервер; при ошибке локальный ответ и счётчик откатываются. */
private fun chooseAnswer(
    question: Question?,
    scope: CoroutineScope,
    index: MutableIntState,
    duel: MutableState<DuelState>,
    answered: MutableIntState,
    model: AppViewModel,
    answer: Answer,
) {
    // Taps are ignored with no question, or when this index already has my pick, so each question
    // gets one local answer.
    if (question == null || pickMine(duel, currentIndex(index)) != null) return
    // Capturing i makes the later merge or rollback target the answered question, even if the
    // index moves meanwhile.
    val i = currentIndex(index)
    setDuelState(duel, duelState(duel).copy(
        mine = duelState(duel).mine + (i to DuelPick(answer.position, answer.isCorrect)),
    ))
    setAnsweredCount(answered, answeredCount(answered) + 1)
    val room = duelState(duel).roomId
    scope.launch {
        runCatching { model.api.duelAnswer(room, i, answer.position) }
            .onSuccess { mergeDuelState(duel, it) }
            .onFailure { e ->
                setDuelState(duel, duelState(duel).copy(mine = duelState(duel).mine - i))
                setAnsweredCount(answered, answeredCount(answered) - 1)
                model.reportError(e)
            }
    }
}
