package com.raldetro.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.raldetro.viewmodel.ChatMessage

/**
 * id is the server's message id, or a UUID for a message not yet confirmed by the server.
 */
@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey val id: String,
    val senderId: Int,
    val receiverId: Int,
    val content: String?,
    val imageUrl: String?,
    val timestamp: Long,
    val formattedTime: String
)

fun ChatMessageEntity.toChatMessage(): ChatMessage = ChatMessage.fromEntity(this)
