/*
 * Carries sign-up data sent to the API; Gson writes lastName and passwordConfirm under snake_case
 * keys.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val username: String,
    val email: String,
    @SerializedName("last_name") val lastName: String = "",
    val phone: String = "",
    val password: String,
    @SerializedName("password_confirm") val passwordConfirm: String
)
