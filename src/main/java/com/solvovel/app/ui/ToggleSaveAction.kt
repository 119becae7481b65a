/*
 * Calls toggleSave on the view model's api with this post's id, and any exception goes to the
 * caller.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.toggleSave

internal class ToggleSaveAction(private val vm: AppViewModel, private val post: SocialPost) : suspend () -> Unit {
    override suspend operator fun invoke() {
        vm.api.toggleSave(post.id)
    }
}
