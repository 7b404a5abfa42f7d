/*
 * Four states of a feed creation request: Success holds a non-null FeedItem and Error holds a
 * message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.FeedItem

sealed class CreateFeedState {
    object Idle : CreateFeedState()
    object Loading : CreateFeedState()
    data class Success(val feed: FeedItem) : CreateFeedState()
    data class Error(val message: String) : CreateFeedState()
}
