/*
 * Renders the duel screen: it loads the friend list once, shows it in a lazy column, and lets the
 * user start a challenge with one friend at a time. The challenge exists only in local Compose
 * state. pending holds the chosen friend's id, countdown holds the seconds left, and cancelJob
 * holds the coroutine that ticks the countdown down. A new challenge, the cancel button, the
 * system back gesture and leaving the screen all stop that job. finish resets the shared fields,
 * which hides the status card and enables the challenge buttons again.
 */
package com.solvovel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.SocialUser
import com.solvovel.app.data.contacts
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This orange appears at 10% alpha as the status card background and at full strength for the
 * hourglass icon and countdown text, so the pending card stands apart from the surface-coloured
 * friend cards.
 */
private val OrangeAccent = Color(0xFFFF9500)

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
    // Null hides the message row entirely. It is cleared when a new challenge starts and set by
    // the browser button or by finish.
    var message by remember { mutableStateOf<String?>(null) }     // сообщение для пользователя
    // This is a snapshot state list, so clearing and refilling it after the load recomposes the
    // list. Friend ids also serve as the LazyColumn item keys below.
    val friends = remember { mutableStateListOf<SocialUser>() }
    // Stays false until the contacts request finishes, whether it succeeds or fails, and the
    // spinner shows until then.
    var friendsLoaded by remember { mutableStateOf(false) }
    // Holds the running countdown so that a new challenge, the cancel button, back or disposal can
    // stop the previous timer before it calls finish.
    var cancelJob by remember { mutableStateOf<Job?>(null) }
    var duelId by remember { mutableIntStateOf(0) }

    // pending = id друга, которому отправлен вызов (и идёт обратный отсчёт), иначе null
    var pending by remember { mutableStateOf<Int?>(null) }
    // Seconds remaining, shown in the status card. It starts at DUEL_INVITE_SECONDS and drops by
    // one each tick.
    var countdown by remember { mutableIntStateOf(0) }

    // сбрасывает состояние вызова и показывает итоговое сообщение
    fun finish(text: String?) {
        // Clearing pending is what hides the status card and re-enables every challenge button,
        // because both read pending during composition.
        pending = null
        duelId = 0
        countdown = 0
        message = text
    }

    // Stops the timer first, so its loop cannot call finish again after this reset, then clears
    // state without a message.
    fun cancel() {
        cancelJob?.cancel()
        cancelJob = null
        finish(null)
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
        friendsLoaded = true
    }

    // Выход из экрана — останавливаем текущий отсчёт.
    DisposableEffect(Unit) { onDispose { cancelJob?.cancel(); cancelJob = null; duelId = 0 } }

    // Системный «назад», пока висит вызов (pending задан), отменяет его.
    val bhEnabled = pending != null
    // Remembered with scope and vm as keys, so the lambda is not rebuilt on each recomposition.
    // cancel still acts on live values because the state it touches is held by remember.
    val bhOnBack: () -> Unit = remember(scope, vm) {
        {
            cancel()
        }
    }
    // Back is intercepted only while pending is set. Otherwise back behaves as it does without
    // this handler.
    BackHandler(enabled = bhEnabled, onBack = bhOnBack)

    // The top bar back calls vm.pop and does not touch the challenge state itself.
    Scaffold(
        topBar = {
            ScreenTopBar(L(lang, "Тест вдвоем", "Тест вдвоём", "Test together"), onBack = { vm.pop() })
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── подсказка ──
            item {
                Text(
                    L(
                        lang,
                        "Брось вызов выбранному другу — он получит уведомление и сможет принять дуэль. Дуэль идёт в формате случайных вопросов из билетов ПДД; кто набрал больше очков, тот победил. Если друг не ответит в отведённое время, вызов можно отменить.",
                        "Вибери друга, який отримає виклик — як тільки він прийме, ви разом перемагатимете в дуель-іспит по ПДД. Кто набрав більше балів — переміг; якщо друг не відповість вчасно — виклик можна скасувати.",
                        "Choose a friend to send a duel to. Once they accept, you Find the Fault in the same exam-style duel. Highest score wins — and if your friend doesn't answer in time, you can cancel the challenge.",
                    ),
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The message row is added only when message is non-null, so the list gets no empty
            // item when there is nothing to show.
            message?.let { text ->
                item {
                    Text(text, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                }
            }

            // ── статус вызова — обратный отсчёт и кнопка «Отменить вызов» ──
            if (pending != null) {
                // The status card is present only while pending is set. Each countdown change
                // recomposes its text.
                item {
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.elevatedCardColors(containerColor = OrangeAccent.copy(alpha = 0.10f)),
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Outlined.HourglassTop, null, tint = OrangeAccent, modifier = Modifier.size(20.dp))
                                Spacer(Modifier.width(8.dp))
                                // The label is built by concatenation. In English with countdown 7
                                // it reads "Challenge sent. Waiting for a reply · 7 s".
                                Text(
                                    L(lang, "Вызов отправлен. Ожидаем ответ · ", "Виклик надіслано. Чекаємо відповіді · ", "Challenge sent. Waiting for a reply · ") + countdown + " " +
                                        L(lang, "сек.", "сек.", "s"),
                                    fontWeight = FontWeight.Bold,
                                    color = OrangeAccent,
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                            // Goes through cancel, the same path as the back gesture, so the timer
                            // stops before the state resets.
                            SecondaryButton(
                                text = L(lang, "Отменить вызов", "Отменить вызов", "Cancel challenge"),
                                onClick = { cancel() },
                            )
                        }
                    }
                }
            }

            // ── список друзей ──
            item {
                Text(
                    L(lang, "Друзья", "Друзі", "Friends"),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                )
            }

            when {
                // Branch order matters. The loading check comes first, so the list being empty
                // before loading finishes shows the spinner rather than the no-friends card.
                !friendsLoaded -> item {
                    Box(modifier = Modifier.fillMaxWidth().padding(top = 24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                // Reached both when the user has no friends and when the contacts request failed,
                // since either way the list is empty after loading.
                friends.isEmpty() -> item {
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
                    ) {
                        Column(modifier = Modifier.padding(20.dp)) {
                            Text(
                                L(lang, "У вас пока нет друзей для дуэли", "У вас поки що немає друзів для дуелі", "You have no friends to duel yet"),
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                L(lang, "Добавьте друга в разделе «Друзья», чтобы вызвать его на дуэль.", "Додайте друга в розділі «Друзі», щоб викликати його на дуель.", "Add a friend in the «Friends» section to challenge them to a duel."),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                else -> items(friends, key = { it.id }) { f ->
                    // пока висит вызов, новые вызовы заблокированы
                    val enabled = pending == null
                    // Every friend card reads the same pending, so starting one challenge disables
                    // the challenge button on all cards, not just this one.
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text(
                                f.shownName(),
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp,
                                color = MaterialTheme.colorScheme.primary,
                            )
                            Spacer(Modifier.height(10.dp))
                            // 1 — Бросить вызов (дуэль в приложении)
                            PrimaryButton(
                                text = L(lang, "Бросить вызов (таймер ${DUEL_INVITE_SECONDS} сек)", "Кинути виклик (таймер $DUEL_INVITE_SECONDS сек)", "Challenge (timer ${DUEL_INVITE_SECONDS}s)"),
                                onClick = {
                                    cancelJob?.cancel()
                                    message = null
                                    pending = f.id
                                    countdown = DUEL_INVITE_SECONDS
                                    // по истечении времени вызов снимается
                                    cancelJob = scope.launch {
                                        // The click has already cancelled any earlier job, so only
                                        // one loop decrements countdown at a time. Starting from
                                        // 10, the loop runs ten one-second delays down to 0, so
                                        // finish runs about ten seconds after the click. If the
                                        // job is cancelled during a delay, the loop exits by
                                        // exception and finish is not reached.
                                        while (countdown > 0) {
                                            delay(1000)
                                            countdown -= 1
                                        }
                                        // Normal expiry ends with no message, the same reset as a
                                        // manual cancel.
                                        finish(null)
                                    }
                                },
                                icon = Icons.Filled.RadioButtonChecked,
                                enabled = enabled,
                            )
                            // The browser button only sets message. It stays enabled while a
                            // challenge is pending and never touches the timer or pending.
                            Spacer(Modifier.height(8.dp))
                            // 2 — отправить тест другу в браузере
                            SecondaryButton(
                                text = L(lang, "Отправить тест другу в браузере", "Надіслати тест другу в браузері", "Send the test to a friend in the browser"),
                                onClick = { message = L(lang, "Перешлите студенту ссылку на этот тренажёр в Telegram — он откроет его прямо в браузере", "Перешліть студентові посилання на цей тренажер у Telegram — він відкриє його прямо в браузері", "Send your student the training-app link in Telegram — they'll open it right in the browser") },
                                icon = Icons.Filled.Language,
                                enabled = true,
                            )
                            Spacer(Modifier.height(6.dp))
                            // This fixed hint sits under the browser button and appears on every
                            // friend card regardless of challenge state.
                            Text(
                                L(lang, "Вернитесь в приложение из браузера и найдите дуэль", "Вернитесь в приложение из браузера и найдите дуэль", "Return to the app from the browser and find the duel"),
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}
