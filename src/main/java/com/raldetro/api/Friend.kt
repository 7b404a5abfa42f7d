package com.raldetro.api

import com.google.gson.annotations.SerializedName
import com.raldetro.models.User

// Arkadaş bilgileri
data class Friend(
    val id: Int,
    val friend: User,
    @SerializedName("created_at")
    val createdAt: String
)
