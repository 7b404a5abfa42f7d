package com.raldetro.api

import com.google.gson.annotations.SerializedName
import com.raldetro.models.User

// Arkadaşlık isteği
data class FriendRequest(
    val id: Int,
    @SerializedName("from_user")
    val fromUser: User,
    @SerializedName("to_user")
    val toUser: User,
    val message: String?,
    val status: String,
    @SerializedName("created_at")
    val createdAt: String
)
