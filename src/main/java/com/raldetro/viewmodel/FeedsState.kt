/*
 * Models a paged feed load, where Success pairs one page of feeds with paging data.
 */
package com.raldetro.viewmodel

import com.raldetro.api.FeedItem

sealed class FeedsState {
    object Idle : FeedsState()
    object Loading : FeedsState()
    /**
     * The paging values are stored as given; nothing here checks that they agree with feeds.
     */
    data class Success(
        val feeds: List<FeedItem>,
        val count: Int,
        val currentPage: Int,
        val pageSize: Int,
        val hasNext: Boolean
    ) : FeedsState()
    data class Error(val message: String) : FeedsState()
}
