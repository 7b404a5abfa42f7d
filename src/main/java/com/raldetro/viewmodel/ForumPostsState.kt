/*
 * Four exclusive load states for a list of forum posts; Success also carries hasNext, which is
 * false unless passed.
 */
package com.raldetro.viewmodel

import com.raldetro.api.ForumPostItem

sealed class ForumPostsState {
    object Idle : ForumPostsState()
    object Loading : ForumPostsState()
    data class Success(
        val posts: List<ForumPostItem>,
        val hasNext: Boolean = false
    ) : ForumPostsState()
    data class Error(val message: String) : ForumPostsState()
}
