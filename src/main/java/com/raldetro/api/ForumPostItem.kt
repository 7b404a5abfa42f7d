/*
 * Models one forum post as Gson parses it: author, text, status, counters, attachments and
 * timestamps, which are kept as raw strings.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps snake_case JSON keys to camelCase properties; nullable fields may be absent
 * from the payload.
 */
data class ForumPostItem(
    val id: Int,
    val company: Int,
    val author: Int,
    @SerializedName("author_name") val authorName: String?,
    @SerializedName("author_username") val authorUsername: String?,
    val title: String,
    val content: String,
    val status: String,
    @SerializedName("view_count") val viewCount: Int,
    @SerializedName("reply_count") val replyCount: Int,
    @SerializedName("attachment_name") val attachmentName: String?,
    @SerializedName("attachment_url") val attachmentUrl: String?,
    val attachments: List<ForumAttachmentItem>? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
