/*
 * Registration reply parsed by Gson; user and token are nullable, and errors maps each key to a
 * list of messages.
 */
package com.raldetro.models

import com.google.gson.annotations.SerializedName

data class RegisterResponse(
    val success: Boolean,
    val message: String?,
    val user: User?,
    @SerializedName("is_superuser")
    val isSuperuser: Boolean = false,
    val token: String?,
    val errors: Map<String, List<String>>? = null
)
