/*
 * Four states of a forum post creation request: Idle and Loading are singletons, and Success holds
 * a non-null ForumPostItem.
 */
package com.raldetro.viewmodel

import com.raldetro.api.ForumPostItem

sealed class CreateForumPostState {
    object Idle : CreateForumPostState()
    object Loading : CreateForumPostState()
    data class Success(val post: ForumPostItem) : CreateForumPostState()
    data class Error(val message: String) : CreateForumPostState()
}
