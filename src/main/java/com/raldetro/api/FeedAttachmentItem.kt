/*
 * Describes one feed attachment, with Gson mapping its snake_case JSON keys onto camelCase fields;
 * only the file URL may be null.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class FeedAttachmentItem(
    val id: Int,
    val name: String,
    val size: Long,
    @SerializedName("file_url")
    val fileUrl: String?,
    @SerializedName("is_image")
    val isImage: Boolean,
    @SerializedName("created_at")
    val createdAt: String
)
