/*
 * Result envelope: a success flag, an optional message, and the reply when present.
 */
package com.raldetro.api

data class FeedReplyResponse(
    val success: Boolean,
    val message: String? = null,
    val reply: FeedReplyItem? = null
)
