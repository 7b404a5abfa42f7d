package com.raldetro.api

// Response for sending a message
data class SendMessageResponse(
    val success: Boolean,
    val message: String? = null,
    val data: ChatMessageData? = null
)
