/*
 * Runs one two-player quiz round on screen. It keeps a local copy of the room state, refreshes it
 * from the server, and hands the question index, score counts and shared busy/pending-pick state
 * to DuelPlayContent, which shows and answers the questions. Voice chat through DuelVoice starts
 * once the remote flag is on and microphone permission is settled, and it is shut down when the
 * screen leaves composition. The confirm dialog calls leaveDuel; disposal only leaves the room on the
 * server (DuelRoomDisposable).
 */
package com.solvovel.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.solvovel.app.data.DuelPick
import com.solvovel.app.data.DuelState
import com.solvovel.app.data.RemoteFlags
import com.solvovel.app.data.duelState
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun DuelPlayScreen(vm: AppViewModel, initial: DuelState, micOff: Boolean = false) {
    val language = vm.language
    val scope = rememberCoroutineScope()
    // The only other writers are the polling merge and callbacks from DuelPlayContent. remember
    // has no key, so a different initial passed to the same call site is ignored.
    val duelHolder = remember { mutableStateOf(initial) }
    var duel by duelHolder
    // Taken once from initial, so later state updates never change the list that idx indexes into.
    // A null list becomes empty.
    val qs = remember { initial.questions.orEmpty() }
    var idx by remember { mutableIntStateOf(0) }
    var answered by remember { mutableIntStateOf(0) }
    var exiting by remember { mutableStateOf(false) }
    // Passed down as MutableState objects rather than values, so DuelPlayContent can read and set
    // them itself.
    val busy = remember { mutableStateOf(false) }
    val pendingPick = remember { mutableStateOf<DuelPick?>(null) }

    val userId = vm.dashboard?.userId ?: 0
    val context = LocalContext.current
    // The last argument is true only when this user hosts the room. Without a dashboard, userId is
    // 0.
    val voice = remember { DuelVoice(context, vm.api, initial.roomId, initial.hostId == userId) }
    // Voice starts at once when the mic is allowed; otherwise the permission is asked first.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> voice.start(granted, micOff) }
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // The flag is checked before any permission request, so the microphone prompt never
        // appears when voice is disabled.
        if (RemoteFlags.on("duel_voice_enabled")) {
            if (granted) voice.start(true, micOff) else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    DisposableEffect(Unit) { DuelVoiceDisposable(voice) }

    LaunchedEffect(idx) {
        // Prefetch covers the current question and up to three after it, clamped to the last
        // index. For example, idx 8 with 10 questions covers 8 and 9. Each question adds zero to
        // two URLs, because null ones are dropped. When idx passes lastIndex the range is empty.
        val urls = (idx..minOf(qs.lastIndex, idx + 3)).flatMap { listOfNotNull(qs[it].mediaQuestionUrl, qs[it].mediaExplanationUrl) }
        VideoCache.prefetch(context, vm.api.http, urls)
    }

    // If the server reports total 0, qs.size is still used.
    val total = maxOf(duel.total, qs.size)
    val myCorrect = duel.mine.values.count { it.correct }
    val theirCorrect = duel.theirs.values.count { it.correct }
    // True only when someone has left and that someone is not this user.
    val leftByOther = duel.leftBy != null && duel.leftBy != userId
    val current = qs.getOrNull(idx)
    val opponentName = duel.opponent?.shownName() ?: "…"
    val youLabel = L(language, "Сіз", "Вы", "You")

    LaunchedEffect(Unit) {
        while (isActive) {
            delay(800)
            // Once the duel is finished and the local index has passed every question, the loop
            // keeps ticking but sends no request. With total 20, polling stops at idx 20. The
            // maxOf keeps an empty duel at idx 0 polling.
            if (duel.status == "finished" && idx >= maxOf(total, 1)) continue
            // Failures are swallowed and retried on the next tick. The holder lets mergeDuelState
            // work on the current duel rather than a captured copy.
            runCatching { vm.api.duelState(duel.roomId) }.onSuccess { next -> mergeDuelState(duelHolder, next) }
        }
    }
    // The holder is read when disposal happens, so the latest merged state decides whether the
    // room is still open to leave.
    DisposableEffect(Unit) { DuelRoomDisposable(duelHolder, vm) }

    // Back never leaves directly. It only opens the confirm dialog below.
    BackHandler(enabled = true) { exiting = true }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { ScreenTopBar(L(language, "Тест вдвоем", "Тест вдвоём", "Test together"), null, false) },
        bottomBar = {
            // Voice controls and exit button
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The same flag as the start effect, so the controls appear only when voice could
                // have started.
                if (RemoteFlags.on("duel_voice_enabled")) {
                    VoiceControls(voice, language, opponentName)
                }
                // Takes all free width and pushes the exit button to the far end of the bar.
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(pddRed.copy(alpha = 0.14f))
                        .clickable { exiting = true },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.AutoMirrored.Filled.ExitToApp, null, tint = pddRed) }
            }
        },
        content = { p ->
            DuelPlayContent(
                total = total, language = language, myCorrect = myCorrect, theirCorrect = theirCorrect,
                model = vm, current = current, leftByOther = leftByOther,
                youLabel = youLabel, opponentName = opponentName,
                idx = idx, onIdxChange = { idx = it },
                duel = duel, onDuelChange = { duel = it },
                answered = answered, onAnsweredChange = { answered = it },
                scope = scope, busy = busy, pendingPick = pendingPick,
                padding = p,
            )
        },
    )

    if (exiting) {
        // Dismissing or cancelling only closes the dialog. Confirming closes it and calls
        // leaveDuel with the current duel.
        AlertDialog(
            onDismissRequest = { exiting = false },
            title = { Text(L(language, "Тесттен шығу керек пе?", "Выйти из теста?", "Leave the test?")) },
            confirmButton = { TextButton(onClick = { exiting = false; leaveDuel(vm, duelHolder) }) { Text(tr("exit", language), color = pddRed) } },
            dismissButton = { TextButton(onClick = { exiting = false }) { Text(tr("cancel", language)) } },
        )
    }
}
