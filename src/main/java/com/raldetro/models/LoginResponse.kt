/*
 * Login result with a success flag, optional message, user and token, and keyed error lists.
 */
package com.raldetro.models

data class LoginResponse(
    val success: Boolean,
    val message: String?,
    val user: User?,
    val token: String?,
    val errors: Map<String, List<String>>? = null
)
