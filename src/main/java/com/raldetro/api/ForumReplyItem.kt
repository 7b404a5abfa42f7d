/*
 * Holds one forum reply as decoded by Gson, which maps the snake_case JSON keys onto camelCase
 * properties through SerializedName annotations.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * Timestamps stay raw strings, and author names, attachment fields and the attachments list may be
 * null.
 */
data class ForumReplyItem(
    val id: Int,
    val post: Int,
    val author: Int,

    @SerializedName("author_name")
    val authorName: String?,

    @SerializedName("author_username")
    val authorUsername: String?,

    val content: String,
    val status: String,

    @SerializedName("attachment_name")
    val attachmentName: String?,

    @SerializedName("attachment_url")
    val attachmentUrl: String?,

    val attachments: List<ForumAttachmentItem>? = null,

    @SerializedName("created_at")
    val createdAt: String,

    @SerializedName("updated_at")
    val updatedAt: String
)
