/*
 * Sends a question report through the API. On any failure it passes the error to reportError and
 * resets reported to false. Success leaves reported unchanged.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.Question
import com.solvovel.app.data.reportContent

internal suspend fun reportQuestion(model: AppViewModel, q: Question, text: String, reported: MutableState<Boolean>) {
    runCatching { model.api.reportContent("question", q.id, text) }
        .onFailure { model.reportError(it); reported.value = false }
}
