/*
 * Carries one page of feeds with a count, page number, page size and a has_next flag for paging.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class FeedsResponse(
    val success: Boolean,
    val message: String? = null,
    val feeds: List<FeedItem>? = null,
    val count: Int? = null,
    val page: Int? = null,
    @SerializedName("page_size") val pageSize: Int? = null,
    @SerializedName("has_next") val hasNext: Boolean? = null
)
