package com.solvovel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.SocialUser

/**
 * Toggles a friend in the share dialog: a selected friend is removed, an unselected one added.
 */
internal class SharePostDialogFriendToggle(
    private val on: Boolean,
    private val selected: SnapshotStateList<Int>,
    private val friend: SocialUser,
) : () -> Unit {
    /**
     * Uses the selection state captured when the row was composed, so the row must rebuild this
     * toggle whenever that state changes.
     */
    override fun invoke() {
        if (on) selected.remove(friend.id) else selected.add(friend.id)
    }
}
