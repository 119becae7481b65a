/*
 * Tests whether a post's id equals the stored id, for RemovePost.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.SocialPost

internal class SamePostId(private val id: Int) : (SocialPost) -> Boolean {
    override operator fun invoke(post: SocialPost) = post.id == id
}
