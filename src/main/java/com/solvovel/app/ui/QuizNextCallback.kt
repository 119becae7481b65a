/*
 * Wraps nextQuizQuestion as a no-argument function, so it can be passed wherever a plain click
 * callback is expected. It captures the state holders themselves, not their values, so each call
 * sees the current index, questions, picks, result and categoryDone. The same coroutine scope,
 * scroll state and context are reused on every call.
 */
package com.solvovel.app.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.solvovel.app.data.FinishResult
import com.solvovel.app.data.Picked
import com.solvovel.app.data.Question
import kotlinx.coroutines.CoroutineScope

class QuizNextCallback(
    private val source: QuizSource,
    private val vm: AppViewModel,
    private val index: MutableIntState,
    private val questions: MutableState<List<Question>>,
    private val scope: CoroutineScope,
    private val scroll: ScrollState,
    private val result: MutableState<FinishResult?>,
    private val picks: SnapshotStateMap<Int, Picked>,
    private val context: Context,
    private val categoryDone: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every field is forwarded unchanged, in the order nextQuizQuestion takes them.
     */
    override fun invoke() =
        nextQuizQuestion(source, vm, index, questions, scope, scroll, result, picks, context, categoryDone)
}
