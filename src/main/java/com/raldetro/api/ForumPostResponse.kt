/*
 * Wraps a single-post reply: a success flag, an optional message and an optional post.
 */
package com.raldetro.api

data class ForumPostResponse(
    val success: Boolean,
    val message: String? = null,
    val post: ForumPostItem? = null
)
