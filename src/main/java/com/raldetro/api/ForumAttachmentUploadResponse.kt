/*
 * Upload result envelope: a success flag, an optional message, and the uploaded attachment.
 */
package com.raldetro.api

data class ForumAttachmentUploadResponse(
    val success: Boolean,
    val message: String? = null,
    val attachment: ForumAttachmentUploadItem? = null
)
