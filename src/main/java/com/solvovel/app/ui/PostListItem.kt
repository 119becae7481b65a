/*
 * Draws one list row: the card for items[i], then a thin divider in onSurface at 15% opacity.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.solvovel.app.data.SocialPost

class PostListItem(val items: List<SocialPost>, val vm: AppViewModel, val posts: MutableList<SocialPost>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val post = items[i]
        // The callbacks edit posts, not items; remember reuses them until posts or i changes.
        PostCard(vm, post, remember(posts, i) { ReplacePostAt(posts, i) }, remember(posts) { RemovePost(posts) })
        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.onSurface.copy(0.15f))
    }
}
