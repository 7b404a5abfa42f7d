/*
 * Holds one feed reply parsed from JSON; SerializedName maps snake_case keys onto camelCase
 * properties.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Only authorName and createdAtDisplay are declared nullable.
 */
data class FeedReplyItem(
    val id: Int,
    val feed: Int,
    val author: Int,
    @SerializedName("author_name") val authorName: String?,
    @SerializedName("author_username") val authorUsername: String,
    val content: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("created_at_display") val createdAtDisplay: String?,
    @SerializedName("updated_at") val updatedAt: String
)
