/*
 * Holds a reply's success flag, optional message and optional chat message list.
 */
package com.raldetro.api

data class MessagesResponse(
    val success: Boolean,
    val message: String? = null,
    val messages: List<ChatMessageData>? = null
)
