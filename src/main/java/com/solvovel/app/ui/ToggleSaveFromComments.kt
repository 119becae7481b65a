/*
 * Sets the saved flag to the server's toggle result. If the call throws, it restores the caller's
 * prior value and reports the error.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.toggleSave

internal suspend fun toggleSaveFromComments(vm: AppViewModel, post: SocialPost, before: Boolean, savedState: MutableState<Boolean>) {
    try {
        savedState.value = vm.api.toggleSave(post.id)
    } catch (e: Exception) {
        savedState.value = before
        vm.reportError(e)
    }
}
