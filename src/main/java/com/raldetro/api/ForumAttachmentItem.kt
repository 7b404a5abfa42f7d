/*
 * Describes a forum attachment; size is a Long and fileUrl may be null.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class ForumAttachmentItem(
    val id: Int,
    val name: String,
    val size: Long,
    @SerializedName("file_url") val fileUrl: String?,
    @SerializedName("created_at") val createdAt: String
)
