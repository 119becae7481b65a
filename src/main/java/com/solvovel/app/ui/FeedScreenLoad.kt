package com.solvovel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solvovel.app.data.SocialPost

/**
 * Suspending feed loader that hands the same state straight to loadFeed.
 */
internal suspend fun feedScreenLoad(
    vm: AppViewModel,
    posts: SnapshotStateList<SocialPost>,
    loading: MutableState<Boolean>
) {
    loadFeed(vm, posts, loading)
}
