package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Метод испытаний.
 */
data class TestMethodItem(
    val id: Int,
    val name: String,
    val code: String,
    val description: String?,
    val order: Int,
    @SerializedName("is_active") val isActive: Boolean
)
