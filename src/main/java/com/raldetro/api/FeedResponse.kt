/*
 * Result envelope: a success flag, an optional message, and one feed when present.
 */
package com.raldetro.api

data class FeedResponse(
    val success: Boolean,
    val message: String? = null,
    val feed: FeedItem? = null
)
