/*
 * The quiz in all its sources (QuizSource): the exam test (resumed where it was left), the
 * mistakes pool, a category practice and the read-only review of a past result. One question at a
 * time with a row of numbered dots; a pick colours the answers and shows the explanation; Next
 * (QuizNextCallback) moves on, and the last one finishes the test or ends the practice.
 */
package com.solvovel.app.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.RemoteFlags
import com.solvovel.app.data.FinishResult
import com.solvovel.app.data.Picked
import com.solvovel.app.data.Question
import com.solvovel.app.data.categoryQuiz
import com.solvovel.app.data.explanation
import com.solvovel.app.data.quizResultDetail
import com.solvovel.app.data.text
import com.solvovel.app.ui.theme.pddGreen
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The loaded questions, the current index, the picks by question index, the test result and the
 * practice-end flag all live in remembered holders. A LaunchedEffect fills them. The body then
 * shows a spinner, an end card, an empty message or the current QuestionPage, and an AlertDialog
 * on top files a question report.
 */
@Composable
fun QuizScreen(vm: AppViewModel, source: QuizSource) {
    val lang = vm.language
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    val questions = remember { mutableStateOf<List<Question>>(emptyList()) }
    val index = remember { mutableIntStateOf(0) }
    val picks = remember { mutableStateMapOf<Int, Picked>() }
    val result = remember { mutableStateOf<FinishResult?>(null) }
    val categoryDone = remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    // "Practice again" bumps it, which loads the questions anew.
    var round by remember { mutableIntStateOf(0) }
    // In review the answers cannot be tapped, and the explanation shows even where no pick was
    // recorded.
    val review = source is QuizSource.Review
    // Remembered with no keys, so every recomposition passes QuestionPage the same instance. It
    // receives the state holders themselves rather than their current values.
    val next = remember { QuizNextCallback(source, vm, index, questions, scope, scroll, result, picks, context, categoryDone) }

    // Runs again whenever source or round changes. It first wipes categoryDone, the picks and the
    // index, so a new round starts at question 0 with nothing answered; only the test branch then
    // restores a saved position.
    LaunchedEffect(source, round) {
        loading = true
        categoryDone.value = false
        picks.clear()
        index.intValue = 0
        // A thrown error goes to vm.reportError and leaves questions unchanged, and the effect
        // still reaches the line that clears loading.
        runCatching {
            when (source) {
                // Without restart the server hands back the open test with its index and answers.
                is QuizSource.Test -> vm.api.quiz(source.restart, source.real).let { payload ->
                    index.intValue = payload.index
                    // The saved answers are keyed by question index like picks, so answered
                    // questions reopen coloured and locked.
                    picks.putAll(payload.answers)
                    payload.questions
                }
                QuizSource.Mistakes -> vm.api.mistakes()
                is QuizSource.Category -> vm.api.categoryQuiz(source.slug, source.count)
                is QuizSource.Review -> vm.api.quizResultDetail(source.id).let { detail ->
                    detail.answers.forEach { (i, position) ->
                        val right = detail.questions.getOrNull(i)?.answers?.any { it.position == position && it.isCorrect } == true
                        // Correctness is worked out on the device. A pick counts as right only
                        // when question i exists and has an answer at that position marked
                        // correct. An index past the end gives null from getOrNull and therefore
                        // false.
                        picks[i] = Picked(position, right)
                    }
                    detail.questions
                }
            }
        }.onSuccess { questions.value = it }.onFailure(vm::reportError)
        // If the first load fails, the list stays empty and the screen falls through to the
        // empty-list text.
        loading = false
    }

    val qs = questions.value
    val current = qs.getOrNull(index.intValue)
    // Keyed on the question id, so every question shown starts unflagged, including one reported
    // earlier and visited again.
    val reported = remember(current?.id) { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    val title = when (source) {
        is QuizSource.Test -> tr("quiz", lang)
        QuizSource.Mistakes -> tr("mistakes", lang)
        is QuizSource.Category -> categoryLabel(source.slug, lang)
        is QuizSource.Review -> L(lang, "Нәтижені талдау", "Разбор результата", "Result review")
    }
    Scaffold(
        topBar = {
            ScreenTopBar(title, { vm.pop() }) {
                // The report button appears only while a question is on screen and neither the
                // test result nor the practice end card is showing.
                if (current != null && !loading && result.value == null && !categoryDone.value) {
                    IconButton(onClick = { reporting = true }, enabled = !reported.value) {
                        Icon(if (reported.value) Icons.Filled.Flag else Icons.Outlined.Flag,
                            L(lang, "Сұрақ туралы хабарлау", "Пожаловаться на вопрос", "Report the question"))
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val finished = result.value
            // Branch order decides what wins: the spinner, then the test result, then the practice
            // end, then the empty text.
            when {
                loading -> CenterLoading()
                finished != null -> QuizEnd(
                    tr(if (finished.passed) "passed" else "failed", lang),
                    if (finished.passed) pddGreen else pddRed,
                    "${finished.score} / ${finished.total}",
                ) { PrimaryButton(tr("dashboard", lang), { vm.pop() }) }
                // Counts the correct picks against all questions, so 7 right in a 10-question
                // round shows "7 / 10". The mistakes pool also ends here.
                categoryDone.value -> QuizEnd(
                    tr(if (source == QuizSource.Mistakes) "mistakes_done" else "category_done", lang),
                    MaterialTheme.colorScheme.onSurface,
                    "${picks.values.count { it.correct }} / ${qs.size}",
                ) {
                    // Bumping round restarts the loading effect, which clears the picks and goes
                    // back to question 0.
                    PrimaryButton(tr("category_again", lang), { round++ })
                    SecondaryButton(tr("dashboard", lang), { vm.pop() })
                }
                // An empty mistakes pool gets its own message; every other source says nothing was
                // found.
                current == null -> EmptyText(tr(if (source == QuizSource.Mistakes) "no_errors" else "not_found", lang))
                else -> Column(Modifier.fillMaxSize()) {
                    val dots = remember(qs) { qs.indices.toList() }
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        items(dots.size, key = QuestionDotsKeyLambda({ _, i -> i }, dots), contentType = QuestionDotsContentTypeLambda(dots)) {
                            // A tapped dot sets the index directly. Unlike nextQuizQuestion, it
                            // does not reset the scroll, prefetch videos or save progress.
                            QuestionDotItemContent(dots, picks, index.intValue, review) { index.intValue = it }(this, it)
                        }
                    }
                    QuestionPage(vm, source, current, index.intValue, qs.lastIndex, picks, review, scope, next, scroll)
                }
            }
        }
    }
    if (reporting && current != null) {
        // Remembered inside the if, so closing the dialog drops the text and each new report
        // starts empty.
        var reason by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { reporting = false },
            title = { Text(L(lang, "Сұрақ туралы хабарлау", "Пожаловаться на вопрос", "Report the question")) },
            text = {
                OutlinedTextField(reason, { reason = it.take(500) }, Modifier.fillMaxWidth(),
                    label = { Text(L(lang, "Не дұрыс емес?", "Что не так?", "What is wrong?")) })
            },
            confirmButton = {
                TextButton(onClick = {
                    reporting = false
                    // Set first: reportQuestion only turns it back off when the report fails.
                    reported.value = true
                    scope.launch { reportQuestion(vm, current, reason.trim(), reported) }
                }) { Text(L(lang, "Жіберу", "Отправить", "Send")) }
            },
            dismissButton = { TextButton(onClick = { reporting = false }) { Text(tr("cancel", lang)) } },
        )
    }
}

/**
 * Shows question i with its answers. Once the question is answered, or in review, it also shows
 * the verdict, explanation, optional video, the explain button and the next button. The category
 * practice writes picks[i] at once; the other sources write it only after the server answers.
 */
@Composable
private fun QuestionPage(
    vm: AppViewModel, source: QuizSource, q: Question, i: Int, lastIndex: Int,
    picks: SnapshotStateMap<Int, Picked>, review: Boolean, scope: CoroutineScope, next: () -> Unit, scroll: ScrollState,
) {
    val lang = vm.language
    val pick = picks[i]
    // Keyed on i, so moving to another question starts with sending false, even while a request
    // for the previous question is still running.
    var sending by remember(i) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The counter is one-based: i = 0 with lastIndex = 9 shows "1 / 10".
        Text("${i + 1} / ${lastIndex + 1}", color = mutedColor(), fontSize = 13.sp)
        QuestionTitle(vm, q)
        q.answers.forEach { answer ->
            // The right answer turns green once picked, a wrong pick red, the rest stay plain.
            val fill = when {
                pick == null -> cardColor()
                // isCorrect is checked before the pick position, so a right pick shows green
                // rather than red. With the pick at 2 and the right answer at 3, answer 3 is green
                // and 2 is red.
                answer.isCorrect -> pddGreen.copy(alpha = 0.25f)
                answer.position == pick.position -> pddRed.copy(alpha = 0.25f)
                else -> cardColor()
            }
            // Tapping works only while this question has no pick, outside review, and with no
            // request in flight, so each question takes one answer.
            Text(
                answer.text(lang),
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(fill)
                    .clickable(pick == null && !review && !sending) {
                        // A category practice checks locally; the test and the mistakes pool
                        // record the answer on the server, which says whether it was right.
                        if (source is QuizSource.Category) picks[i] = Picked(answer.position, answer.isCorrect)
                        else {
                            sending = true
                            scope.launch {
                                // The server's verdict becomes the stored pick's correct flag;
                                // mistakesMode is true only for the mistakes pool.
                                runCatching { vm.api.answer(q.id, answer.position, i, mistakesMode = source is QuizSource.Mistakes) }
                                    .onSuccess { picks[i] = Picked(answer.position, it) }.onFailure(vm::reportError)
                                // This is cleared on failure too, and no pick is stored then, so
                                // the same question can be answered again.
                                sending = false
                            }
                        }
                    }
                    .padding(14.dp),
            )
        }
        if (pick != null || review) {
            // The verdict line needs a pick, so an unanswered question in review gets only the
            // explanation.
            if (pick != null) Text(tr(if (pick.correct) "correct" else "wrong", lang), color = if (pick.correct) pddGreen else pddRed, fontWeight = FontWeight.Bold)
            Text(q.explanation(lang), Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(cardColor()).padding(14.dp), color = mutedColor())
            q.mediaExplanationUrl?.let { QuizVideo(it, 0, vm.api.http, lang) }
            if (RemoteFlags.on("ai_chat_enabled")) TextButton(onClick = { vm.push(Route.AiChat(q.id)) }) { Text(L(lang, "Түсіндір", "Объяснить", "Explain")) }
            // On the last question the label reads exit in review and finish otherwise; elsewhere
            // it reads next. The same next callback runs in every case.
            PrimaryButton(tr(if (i == lastIndex) (if (review) "exit" else "finish") else "next", lang), next)
        }
    }
}

/**
 * The shared end card: a coloured headline, a large score line and the caller's buttons, centred
 * on the screen.
 */
@Composable
private fun QuizEnd(headline: String, color: androidx.compose.ui.graphics.Color, score: String, buttons: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(headline, fontSize = 26.sp, fontWeight = FontWeight.Bold, color = color, textAlign = TextAlign.Center)
        Text(score, fontSize = 44.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        buttons()
    }
}

/**
 * Next: moves to the following question (the test saves its place; the videos of the next few are
 * fetched ahead), or on the last one finishes the test, ends the practice or leaves the review.
 */
fun nextQuizQuestion(
    source: QuizSource, vm: AppViewModel, index: MutableIntState, questions: MutableState<List<Question>>,
    scope: CoroutineScope, scroll: ScrollState, result: MutableState<FinishResult?>,
    picks: SnapshotStateMap<Int, Picked>, context: Context, categoryDone: MutableState<Boolean>,
) {
    val qs = questions.value
    // Before the last question this only advances; from the last question it ends in a way that
    // depends on the source.
    if (index.intValue < qs.lastIndex) {
        val i = ++index.intValue
        // All pages share one scroll state, so it is reset to the top for the new question.
        scope.launch { scroll.scrollTo(0) }
        // Prefetches the question and explanation videos of questions i through i + 3, clipped to
        // the list. For example, i = 2 with lastIndex = 9 covers 2 to 5, and i = 8 covers 8 and 9.
        // Missing URLs are dropped.
        VideoCache.prefetch(context, vm.api.http, (i..minOf(qs.lastIndex, i + 3)).flatMap { listOfNotNull(qs[it].mediaQuestionUrl, qs[it].mediaExplanationUrl) })
        // Only the test saves its place, and it moves on without waiting; a failed save is only
        // reported.
        if (source is QuizSource.Test) scope.launch { runCatching { vm.api.saveProgress(i) }.onFailure(vm::reportError) }
        return
    }
    when (source) {
        is QuizSource.Test -> scope.launch {
            // Sends every pick as a triple of question index, question id and picked position.
            // result is set only on success, which swaps the page for the end card. On failure the
            // button stays, so finish can be pressed again.
            runCatching { vm.api.finish(picks.map { (i, p) -> Triple(i, qs[i].id, p.position) }) }
                .onSuccess { result.value = it; vm.refreshDashboard() }.onFailure(vm::reportError)
        }
        // The mistakes pool ends on the device with no finish call but refreshes the dashboard.
        // The category practice only ends, and review leaves the screen.
        QuizSource.Mistakes -> { categoryDone.value = true; vm.refreshDashboard() }
        is QuizSource.Category -> categoryDone.value = true
        is QuizSource.Review -> vm.pop()
    }
}
