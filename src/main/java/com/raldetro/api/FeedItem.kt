/*
 * Describes one feed post: author, content, category, processing state, counters and optional
 * nested attachments and replies, with Gson mapping snake_case JSON keys onto camelCase fields.
 * Several fields come in pairs: an id with a matching name (author, category, processed_by), or a
 * raw timestamp with a display form.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * processStatus is kept apart from status and defaults to "pending"; the processed and display
 * fields and both lists default to null, and replyCount defaults to zero independently of replies.
 */
data class FeedItem(
    val id: Int,
    val company: Int,
    val author: Int,
    @SerializedName("author_name")
    val authorName: String?,
    @SerializedName("author_username")
    val authorUsername: String,
    @SerializedName("author_avatar")
    val authorAvatar: String?,
    val content: String,
    @SerializedName("professional_category")
    val professionalCategory: Int?,
    @SerializedName("professional_category_name")
    val professionalCategoryName: String?,
    val status: String,
    @SerializedName("process_status")
    val processStatus: String = "pending",
    @SerializedName("processed_by")
    val processedBy: Int? = null,
    @SerializedName("processed_by_name")
    val processedByName: String? = null,
    @SerializedName("processed_at")
    val processedAt: String? = null,
    @SerializedName("processed_at_display")
    val processedAtDisplay: String? = null,
    @SerializedName("view_count")
    val viewCount: Int,
    @SerializedName("like_count")
    val likeCount: Int,
    val attachments: List<FeedAttachmentItem>? = null,
    val replies: List<FeedReplyItem>? = null,
    @SerializedName("reply_count")
    val replyCount: Int = 0,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("created_at_display")
    val createdAtDisplay: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String
)
