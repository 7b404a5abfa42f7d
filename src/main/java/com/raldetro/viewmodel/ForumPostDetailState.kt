/*
 * Four exclusive load states for one forum post; only Success holds the post, and only Error holds
 * a message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.ForumPostItem

sealed class ForumPostDetailState {
    object Idle : ForumPostDetailState()
    object Loading : ForumPostDetailState()
    data class Success(val post: ForumPostItem) : ForumPostDetailState()
    data class Error(val message: String) : ForumPostDetailState()
}
