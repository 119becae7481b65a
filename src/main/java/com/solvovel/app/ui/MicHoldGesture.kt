/*
 * Runs the press-and-hold pointer loop behind the microphone button. It checks record-audio
 * permission and starts the recorder. It then writes the finger's offset from the down position
 * into caller-owned Compose state, so the UI can follow the drag. Those offsets arm either a
 * cancel or a hands-free lock. On release, the elapsed time and the flags decide between
 * discarding the recording, leaving a locked recording running, or handing everything to
 * finishRecording.
 */
package com.solvovel.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.solvovel.app.data.ChatMessage
import com.solvovel.app.data.SocialUser
import kotlinx.coroutines.CoroutineScope

/**
 * One press-and-hold choreography covers all three recorder outcomes:
 * - short press -> recording is discarded and the hold hint is shown;
 * - hold + drag up -> locks for hands-free recording;
 * - hold + slide left to cancel -> discards with haptic feedback.
 */
internal class MicHoldGesture(
    private val context: Context,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val recorder: VoiceRecorder,
    private val haptics: HapticFeedback,
    private val recordingState: MutableState<Boolean>,
    private val lockedState: MutableState<Boolean>,
    private val cancelArmedState: MutableState<Boolean>,
    private val secondsState: MutableIntState,
    private val micDxState: MutableState<Float>,
    private val micDyState: MutableState<Float>,
    private val holdHintState: MutableState<Boolean>,
    private val me: Int,
    private val user: SocialUser,
    private val messages: SnapshotStateList<ChatMessage>,
    private val coroutineScope: CoroutineScope,
    private val replyTargetState: MutableState<ChatMessage?>,
    private val listState: LazyListState,
    private val vm: AppViewModel,
    private val isFriendState: MutableState<Boolean>,
    private val otherOnlineState: MutableState<Boolean>,
) {
    /**
     * Handles one press from down to release. It returns early, without touching any state, if
     * permission is missing or the recorder fails to start.
     */
    suspend fun AwaitPointerEventScope.awaitMicGesture() {
        // With requireUnconsumed = false, the press still registers even if another modifier
        // already consumed the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Requests the permission and ends this gesture, so the user has to press again after
            // granting it.
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        if (!recorder.start()) return
        val pressStart = System.currentTimeMillis()
        recordingState.value = true
        lockedState.value = false
        cancelArmedState.value = false
        secondsState.intValue = 0
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)

        // Thresholds are converted from dp on each press, so they scale with screen density.
        // Cancel needs the finger 90dp to the left, and lock needs it 80dp up.
        val cancelThresholdPx = 90.dp.toPx()
        val lockThresholdPx = 80.dp.toPx()
        var released = false
        while (!released) {
            val event = awaitPointerEvent()
            // If the tracked pointer is missing from an event, the loop ends and the code below
            // treats it like a release.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            micDxState.value = change.position.x - down.position.x
            micDyState.value = change.position.y - down.position.y
            // Slide left to cancel; drag up to lock for hands-free recording.
            val nowArmed = micDxState.value < -cancelThresholdPx
            // The tick fires only when the armed state flips, in either direction, not on every
            // move event.
            if (nowArmed != cancelArmedState.value) {
                cancelArmedState.value = nowArmed
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            // The lock is one-way within a press and is blocked while cancel is armed. For
            // example, dx = -100dp with dy = -100dp arms cancel and stays unlocked.
            if (!lockedState.value && !nowArmed && micDyState.value < -lockThresholdPx) {
                lockedState.value = true
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            // Consuming the change keeps parent scroll handlers from treating the drag as a list
            // scroll.
            change.consume()
            released = !change.pressed
        }

        // Offsets reset so the button returns to its resting position.
        micDxState.value = 0f
        micDyState.value = 0f
        if (lockedState.value) return // locked: recording continues after release
        // A press under 500 ms counts as a tap. The recording is dropped and the hold hint shows,
        // even if cancel was armed.
        if (System.currentTimeMillis() - pressStart < 500) {
            recorder.cancel()
            recordingState.value = false
            cancelArmedState.value = false
            holdHintState.value = true
        } else if (cancelArmedState.value) {
            recorder.cancel()
            recordingState.value = false
            cancelArmedState.value = false
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        } else {
            // A release after 500 ms, unlocked and without cancel armed, passes the recorder and
            // all the recording states to finishRecording.
            finishRecording(
                recorder, me, user, messages, coroutineScope, replyTargetState = replyTargetState,
                isRecordingState = recordingState, isLockedState = lockedState,
                cancelArmedState = cancelArmedState, listState = listState,
                vm = vm, isFriendState = isFriendState, otherOnlineState = otherOnlineState,
            )
        }
    }
}
