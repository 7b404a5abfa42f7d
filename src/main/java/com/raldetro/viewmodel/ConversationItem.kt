/*
 * Pairs the other user of a conversation with its unread count and latest message timestamp.
 */
package com.raldetro.viewmodel

import com.raldetro.models.User

data class ConversationItem(
    val otherUser: User,
    val unreadCount: Int,
    val latestMessageTimestamp: Long
)
