/*
 * Four exclusive load states for forum replies; Idle and Loading are data-free singletons, and
 * Success holds the reply list.
 */
package com.raldetro.viewmodel

import com.raldetro.api.ForumReplyItem

sealed class ForumRepliesState {
    object Idle : ForumRepliesState()
    object Loading : ForumRepliesState()
    data class Success(val replies: List<ForumReplyItem>) : ForumRepliesState()
    data class Error(val message: String) : ForumRepliesState()
}
