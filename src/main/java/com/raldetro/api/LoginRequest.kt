package com.raldetro.api

/**
 * Запрос на вход
 */
data class LoginRequest(
    val login: String,
    val password: String
)
