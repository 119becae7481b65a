/*
 * Saves the edited question under qid; saveDone runs only after the request succeeds, and any
 * exception goes to reportError.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.adminSaveQuestion

internal suspend fun adminQuestionSave(
    vm: AppViewModel,
    qid: Int,
    body: Map<String, String>,
    saveDone: () -> Unit,
) {
    try {
        vm.api.adminSaveQuestion(qid, body)
        saveDone()
    } catch (e: Exception) {
        vm.reportError(e)
    }
}
