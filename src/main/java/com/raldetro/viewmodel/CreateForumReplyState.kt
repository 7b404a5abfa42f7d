/*
 * Represents creating a forum reply as exactly one of four states.
 */
package com.raldetro.viewmodel

import com.raldetro.api.ForumReplyItem

sealed class CreateForumReplyState {
    object Idle : CreateForumReplyState()
    object Loading : CreateForumReplyState()
    data class Success(val reply: ForumReplyItem) : CreateForumReplyState()
    data class Error(val message: String) : CreateForumReplyState()
}
