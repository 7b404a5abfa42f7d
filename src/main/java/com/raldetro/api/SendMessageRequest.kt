package com.raldetro.api

import com.google.gson.annotations.SerializedName

// Request for sending a message
data class SendMessageRequest(
    @SerializedName("receiver_id")
    val receiverId: Int,
    val content: String
)
