/*
 * Reply endpoint result: a success flag, an optional message and the reply when present.
 */
package com.raldetro.api

data class ForumReplyResponse(
    val success: Boolean,
    val message: String? = null,
    val reply: ForumReplyItem? = null
)
