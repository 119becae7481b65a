/*
 * Packs the view model, snapshot post list and loading flag into a no-argument suspend function
 * that calls savedScreenLoad with them.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.SocialPost

internal class SavedLoadAction(private val vm: AppViewModel, private val posts: SnapshotStateList<SocialPost>, private val loading: MutableState<Boolean>) : suspend () -> Unit {
    override suspend operator fun invoke() = savedScreenLoad(vm, posts, loading)
}
