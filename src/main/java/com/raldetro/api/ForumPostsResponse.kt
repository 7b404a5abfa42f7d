/*
 * Wraps a page of forum posts with a success flag, an optional message and nullable count, page,
 * page_size and has_next paging fields.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class ForumPostsResponse(
    val success: Boolean,
    val message: String? = null,
    val posts: List<ForumPostItem>? = null,
    val count: Int? = null,
    val page: Int? = null,
    @SerializedName("page_size") val pageSize: Int? = null,
    @SerializedName("has_next") val hasNext: Boolean? = null
)
