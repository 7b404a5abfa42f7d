/*
 * Uploaded attachment data, with the same fields and JSON keys as ForumAttachmentItem.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class ForumAttachmentUploadItem(
    val id: Int,
    val name: String,
    val size: Long,
    @SerializedName("file_url") val fileUrl: String?,
    @SerializedName("created_at") val createdAt: String
)
