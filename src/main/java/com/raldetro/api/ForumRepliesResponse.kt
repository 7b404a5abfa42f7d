/*
 * Wraps a list of forum replies with a success flag and an optional message.
 */
package com.raldetro.api

data class ForumRepliesResponse(
    val success: Boolean,
    val message: String? = null,
    val replies: List<ForumReplyItem>? = null
)
