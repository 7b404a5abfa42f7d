package com.raldetro.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatMessageDao {
    /** The conversation of two users, both directions, oldest first. */
    @Query(
        "SELECT * FROM chat_messages WHERE (senderId = :userId AND receiverId = :otherUserId) " +
            "OR (senderId = :otherUserId AND receiverId = :userId) ORDER BY timestamp"
    )
    fun getMessagesBetweenUsers(userId: Int, otherUserId: Int): Flow<List<ChatMessageEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<ChatMessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: ChatMessageEntity)

    /** Drops the optimistic row of a sent message once the server's copy is stored. */
    @Query("DELETE FROM chat_messages WHERE id = :id")
    suspend fun deleteMessage(id: String)
}
