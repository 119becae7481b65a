/*
 * Runs a quiz duel between the user and a simulated bot, requesting ten questions once and then
 * stepping through them by index. For each index a coroutine waits a random time and picks the
 * bot's answer, while a tap on an answer row records the user's choice. Both scores and the
 * per-question flags live in remembered state shared by the effect, the click handlers and the
 * rendering. The Next/Finish button unlocks only after the user and the bot have both answered.
 * After the last question a result panel compares the scores; answerColor and Score supply row
 * colouring and the score columns.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.Answer
import com.solvovel.app.data.Question
import com.solvovel.app.data.botQuiz
import com.solvovel.app.data.explanation
import com.solvovel.app.data.text
import com.solvovel.app.ui.theme.pddGreen
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
fun BotDuelScreen(vm: AppViewModel) {
    val language = vm.language
    // The list is snapshot state, so filling it from the fetch effect recomposes the screen
    // without a separate flag.
    val questions = remember { mutableStateListOf<Question>() }
    var loading by remember { mutableStateOf(true) }
    var index by remember { mutableIntStateOf(0) }
    // Holds the position of the user's chosen answer for the current question; null means
    // unanswered, which keeps rows clickable and hides the explanation and Next button.
    var selected by remember { mutableStateOf<Int?>(null) }
    var userScore by remember { mutableIntStateOf(0) }
    var botScore by remember { mutableIntStateOf(0) }
    var botDone by remember { mutableStateOf(false) }
    // The bot's chosen answer position; it is shown on screen only once botDone is true and the
    // user has also answered.
    var botPick by remember { mutableStateOf<Int?>(null) }
    var finished by remember { mutableStateOf(false) }

    // The Unit key runs the fetch once while the screen stays in composition. loading is cleared
    // after either outcome, so a failed fetch leaves the spinner with an empty list.
    LaunchedEffect(Unit) {
        runCatching { vm.api.botQuiz(10) }
            .onSuccess { questions.addAll(it) }
            .onFailure { vm.reportError(it) }
        loading = false
    }

    // The bot answers each question after a random delay, correctly with 70% probability.
    LaunchedEffect(index, loading) {
        // The effect is keyed on index and loading, so it first starts when loading turns false
        // and restarts on each new index. That cancels any pending delay left over from the
        // previous question.
        if (loading || questions.isEmpty()) return@LaunchedEffect
        botDone = false
        botPick = null
        // Random.nextLong excludes the upper bound, so the bot waits from 3.5 s up to just under
        // 10 s.
        delay(Random.nextLong(3500L, 10000L))
        val question = questions.getOrNull(index)
        // Correctness is drawn before the answer is looked up, and botScore below follows this
        // draw rather than the position that is picked.
        val correct = Random.nextFloat() < 0.7f
        if (question != null) {
            val answer = if (correct) {
                question.answers.firstOrNull { it.isCorrect }
            } else {
                // A wrong pick is a random incorrect answer; if the question has no incorrect
                // answers it falls back to the first answer.
                question.answers.filter { !it.isCorrect }.randomOrNull() ?: question.answers.firstOrNull()
            }
            // Only the position is kept, and the answer rows compare their own position against it
            // to place the bot badge.
            botPick = answer?.position
        }
        // botDone is set last, so the Next button and the bot badge appear only after the score
        // has been updated.
        if (correct) botScore += 1
        botDone = true
    }

    Scaffold(
        topBar = { ScreenTopBar(L(language, "Ботпен ойнау", "Игра с ботом", "Play against a bot"), { vm.pop() }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Score(L(language, "Сіз", "Вы", "You"), userScore, MaterialTheme.colorScheme.onSurface)
                // The counter is clamped so it never reads 0 or runs past the total: with 10
                // questions at index 9 it shows "10 / 10", and with an empty list it shows "1 /
                // 1".
                val total = maxOf(questions.size, 1)
                Text(
                    "${minOf(index + 1, total)} / $total",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.SemiBold,
                )
                Score(L(language, "Бот", "Бот", "Bot"), botScore, Color(0xFFFF9500))
            }
            when {
                loading -> CenterLoading()
                // finished is tested before the index check, so the result panel replaces the
                // question view while index stays on the last question.
                finished -> Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        when {
                            // Ties are checked explicitly; for example 6 : 6 gives "Draw" and 5 :
                            // 6 falls through to the bot winning.
                            userScore > botScore -> L(language, "Жеңдіңіз!", "Вы победили!", "You won!")
                            userScore == botScore -> L(language, "Тең ойын", "Ничья", "Draw")
                            else -> L(language, "Бот жеңді", "Бот победил", "The bot won")
                        },
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("$userScore : $botScore", fontSize = 44.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        L(language, "Ботпен ойынға PP қосылмайды", "За игру с ботом PP не начисляется", "No PP is awarded for bot games"),
                        color = mutedColor(),
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(24.dp))
                    PrimaryButton(tr("dashboard", language), { vm.pop() })
                }
                // Keeps questions[index] in range; with an empty list after a failed fetch,
                // nothing renders below the score row.
                index < questions.size -> {
                    val question = questions[index]
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        QuestionTitle(vm, question)
                        for (answer in question.answers) {
                            val answerColor = answerColor(selected, answer)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(answerColor)
                                    .clickable(selected == null) {
                                        // clickable(selected == null) turns off every row after
                                        // the first tap, so userScore can rise at most once per
                                        // question.
                                        selected = answer.position
                                        if (answer.isCorrect) userScore += 1
                                    }
                                    .padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(answer.text(language), modifier = Modifier.weight(1f))
                                // The badge stays hidden until the user has answered, so the bot's
                                // choice cannot be seen before the user commits.
                                if (botDone && selected != null && botPick == answer.position) {
                                    Text(
                                        L(language, "Бот", "Бот", "Bot"),
                                        color = Color(0xFFFF9500),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier
                                            .clip(CircleShape)
                                            .background(Color(0xFFFF9500).copy(alpha = 0.18f))
                                            .padding(horizontal = 8.dp, vertical = 3.dp),
                                    )
                                }
                            }
                        }
                        // The explanation and the advance button appear together, once the user
                        // has picked an answer.
                        if (selected != null) {
                            Text(
                                question.explanation(language),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(cardColor())
                                    .padding(14.dp),
                                color = mutedColor(),
                            )
                            val isLast = index == questions.lastIndex
                            // The button stays half transparent and ignores taps until the bot has
                            // answered. Advancing clears selected and botPick here, and botDone is
                            // reset when the effect restarts for the new index. Until then
                            // selected is null, so the stale botDone from the previous question is
                            // never shown.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.primary.copy(alpha = if (botDone) 1f else 0.5f))
                                    .clickable(botDone) {
                                        // On the last question the game ends through finished
                                        // instead of incrementing index, which keeps index within
                                        // range.
                                        if (isLast) {
                                            finished = true
                                        } else {
                                            index += 1
                                            selected = null
                                            botPick = null
                                        }
                                    }
                                    .padding(vertical = 16.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // While the bot is still waiting, the label reads as a status line
                                // instead of Next or Finish.
                                Text(
                                    if (botDone) tr(if (isLast) "finish" else "next", language) else
                                        L(language, "Бот жауап береді…", "Бот отвечает…", "Bot is answering…"),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One side's tally, showing a label over the count in the given colour.
 */
@Composable
private fun Score(label: String, value: Int, color: Color) {
    Column(modifier = Modifier.padding(horizontal = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text("$value ✓", color = color, fontWeight = FontWeight.Bold)
    }
}

/**
 * Colours a row from the user's selection. Before a selection every row uses the card colour.
 * After it, the correct answer turns green, the user's wrong choice turns red and the rest stay
 * neutral. For example, if position 2 is correct and the user picked 3, row 2 is green, row 3 is
 * red and the others are plain.
 */
@Composable
internal fun answerColor(selected: Int?, answer: Answer) = when {
    selected == null -> cardColor()
    answer.isCorrect -> pddGreen.copy(alpha = 0.25f)
    answer.position != selected -> cardColor()
    else -> pddRed.copy(alpha = 0.25f)
}
