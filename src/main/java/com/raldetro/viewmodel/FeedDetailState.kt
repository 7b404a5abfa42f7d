/*
 * Models loading a single feed item; Success holds exactly one FeedItem rather than a list.
 */
package com.raldetro.viewmodel

import com.raldetro.api.FeedItem

sealed class FeedDetailState {
    object Idle : FeedDetailState()
    object Loading : FeedDetailState()
    data class Success(val feed: FeedItem) : FeedDetailState()
    data class Error(val message: String) : FeedDetailState()
}
