/*
 * Deletes every post whose id equals the given id from the shared list.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.SocialPost

internal class RemovePost(private val posts: MutableList<SocialPost>) : (Int) -> Unit {
    override operator fun invoke(id: Int) { posts.removeAll(SamePostId(id)) }
}
