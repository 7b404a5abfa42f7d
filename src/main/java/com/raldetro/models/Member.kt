/*
 * One membership record parsed by Gson, pairing a user with a role and a status, each with its
 * display text.
 */
package com.raldetro.models

import com.google.gson.annotations.SerializedName

data class Member(
    val id: Int,
    val user: User,
    val role: String,
    @SerializedName("role_display")
    val roleDisplay: String,
    val status: String,
    @SerializedName("status_display")
    val statusDisplay: String,
    @SerializedName("joined_at")
    val joinedAt: String
)
