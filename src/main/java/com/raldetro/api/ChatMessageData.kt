/*
 * One chat message between two User objects; content and imageUrl are both nullable, timestamps
 * stay as strings, and readAt defaults to null.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName
import com.raldetro.models.User

data class ChatMessageData(
    val id: String,
    val sender: User,
    val receiver: User,
    val content: String?,
    @SerializedName("image_url") val imageUrl: String?,
    val status: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("read_at") val readAt: String? = null
)
