/*
 * Unit record read from JSON, with timestamps kept as raw strings; its name shadows kotlin.Unit
 * within this package.
 */
package com.raldetro.models

import com.google.gson.annotations.SerializedName

data class Unit(
    val id: Int,
    val name: String,
    val code: String?,
    val description: String?,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
)
