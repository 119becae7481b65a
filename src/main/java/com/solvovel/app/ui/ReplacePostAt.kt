/*
 * Overwrites the post at the index fixed at construction with a new post.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.SocialPost

internal class ReplacePostAt(private val posts: MutableList<SocialPost>, private val index: Int) : (SocialPost) -> Unit {
    override operator fun invoke(post: SocialPost) { posts[index] = post }
}
