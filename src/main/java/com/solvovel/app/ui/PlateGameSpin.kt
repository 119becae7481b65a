/*
 * Runs the plate-number slot game: a spin request goes to the server, then six columns (three
 * digits, three letters) cycle random symbols and stop one by one on the returned plate. All UI
 * state arrives as Compose state holders and snapshot lists, so every write here shows up on
 * screen right away. Failures end with a localized message and no animation. Success updates the
 * balance and spins left, animates the columns, then posts the result and a follow-up message.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.PlateSpin
import com.solvovel.app.data.plateSpin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun isWorking(working: MutableState<Boolean>) = working.value

private fun setWorking(working: MutableState<Boolean>, value: Boolean) {
    working.value = value
}

private fun spinsLeftOf(state: MutableState<Int?>) = state.value
private fun setShowResult(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setRolled(state: MutableState<PlateSpin?>, v: PlateSpin?) { state.value = v }
private fun setMessage(state: MutableState<String?>, v: String?) { state.value = v }
private fun setSpinsLeft(state: MutableState<Int?>, v: Int?) { state.value = v }
private fun setBalance(state: MutableState<Int>, v: Int) { state.value = v }
private fun balanceOf(state: MutableState<Int>) = state.value
internal fun regionOf(r: MutableState<String>) = r.value.trim().let { if (it.length == 1) "0$it" else it }

/** Серверден номер алып, 6 бағанды кезекпен тоқтатады. */
internal fun startSpin(
    blocked: Boolean,
    scope: CoroutineScope,
    showResult: MutableState<Boolean>,
    rolled: MutableState<PlateSpin?>,
    message: MutableState<String?>,
    working: MutableState<Boolean>,
    vm: AppViewModel,
    lang: String,
    workingColumns: SnapshotStateList<Boolean>,
    spinDigits: SnapshotStateList<Int>,
    spinLetters: SnapshotStateList<String>,
    region: MutableState<String>,
    spinsLeft: MutableState<Int?>,
    balance: MutableState<Int>,
) {
    // When blocked, nothing is reset, so the previous result and message stay on screen.
    if (blocked) return
    setShowResult(showResult, false)
    setRolled(rolled, null)
    setMessage(message, null)
    setWorking(working, true)
    // The request and the animation run in the launched coroutine, so this function returns
    // straight after marking the game as working.
    scope.launch {
        // 1) серверден номер алу
        val spin = try {
            vm.api.plateSpin(regionOf(region))
        } catch (e: Exception) {
            setWorking(working, false)
            // "limit" is tested before "points", so an error text containing both is reported as
            // the daily limit and also sets spins left to 0.
            if ((e.message ?: "").contains("limit")) {
                setSpinsLeft(spinsLeft, 0)
            }
            setMessage(
                message,
                when {
                    (e.message ?: "").contains("limit") -> L(
                        lang,
                        "Бүгінгі 100 айналдыру бітті. Ертең қайта келіңіз!",
                        "На сегодня 100 прокруток закончились. Приходите завтра!",
                        "Today's 100 spins are used up. Come back tomorrow!"
                    )
                    (e.message ?: "").contains("points") -> L(
                        lang,
                        "Монета жетпейді: айналдыруға 1 монета керек.",
                        "Не хватает монет: на прокрутку нужна 1 монета.",
                        "Not enough coins: a spin costs 1 coin."
                    )
                    else -> L(
                        lang,
                        "Қате шықты, қайталап көріңіз.",
                        "Ошибка, попробуйте ещё раз.",
                        "Something went wrong, try again."
                    )
                }
            )
            // This exits only the coroutine, so no column is touched after a failed request.
            return@launch
        }
        // 2) номер келді — бағандар кезекпен тоқтайды
        setWorking(working, false)
        // Balance and spins left come from the server response before any column moves, which the
        // balance check further down relies on.
        setBalance(balance, spin.balance)
        setSpinsLeft(spinsLeft, spin.spinsLeft)
        // The indexing assumes at least six column flags, three digit slots and three letter
        // slots.
        for (i in 0 until 6) workingColumns[i] = true
        // Stops are 350 ms apart. With 60 ms ticks, column 0 lands on the first tick at or after
        // 900 ms and the last at or after 2650 ms.
        val stopAt = longArrayOf(900L, 1250L, 1600L, 1950L, 2300L, 2650L)
        val startedAt = System.currentTimeMillis()
        while (workingColumns.any { it }) {
            val elapsed = System.currentTimeMillis() - startedAt
            for (i in 0 until 6) {
                if (!workingColumns[i]) continue
                if (elapsed >= stopAt[i]) {
                    workingColumns[i] = false
                    // Converts a digit character to its value by subtracting the code of '0', for
                    // example '7' (55) becomes 7.
                    if (i < 3) spinDigits[i] = spin.digits[i].code - 48
                    else spinLetters[i - 3] = spin.letters[i - 3].toString()
                } else {
                    if (i < 3) spinDigits[i] = (0..9).random()
                    else spinLetters[i - 3] = PLATE_LETTERS.random().toString()
                }
            }
            // Sets the roughly 60 ms redraw rate and suspends between frames.
            delay(60)
        }
        // The plate is published only after every column has stopped, so it is never shown ahead
        // of the animation.
        setRolled(rolled, spin)
        setMessage(
            message,
            when {
                // Order matters: ownership by the player wins, then ownership by someone else, and
                // only then the price check. For example, a balance of 100 offers to keep the
                // plate, while 99 shows the "needs 100" text.
                spin.mine -> L(
                    lang,
                    "Бұл нөмір әлдеқашан сізде бар.",
                    "Этот номер уже у вас.",
                    "You already own this plate."
                )
                spin.taken -> L(
                    lang,
                    "Бұл нөмірді басқа ойыншы алып қойған.",
                    "Этот номер уже забрал другой игрок.",
                    "Another player already owns this plate."
                )
                balanceOf(balance) >= 100 -> L(
                    lang,
                    "Нөмірді алғыңыз келе ме? 100 монета.",
                    "Хотите забрать номер? 100 монет.",
                    "Keep this plate? 100 coins."
                )
                else -> L(
                    lang,
                    "Нөмірді алуға 100 монета керек.",
                    "Чтобы забрать номер, нужно 100 монет.",
                    "Keeping a plate needs 100 coins."
                )
            }
        )
        // Reached only after a successful spin.
        vm.refreshDashboard()
    }
}
