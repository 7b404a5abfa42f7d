/*
 * Models one chat message between a sender id and a receiver id, and builds it from three sources:
 * a new local message, a stored database entity, or API data. New and API messages get
 * formattedTime from their timestamp through one shared "HH:mm" formatter. The entity conversions
 * copy all seven fields one to one, so a round trip keeps every value. API timestamps are parsed
 * from a string, and the current time is used when parsing fails.
 */
package com.raldetro.viewmodel

import android.util.Log
import com.raldetro.api.ChatMessageData
import com.raldetro.database.ChatMessageEntity
import com.raldetro.utils.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

data class ChatMessage(
    val id: String,
    val senderId: Int,
    val receiverId: Int,
    val content: String?,
    val imageUrl: String?,
    val timestamp: Long,
    val formattedTime: String
) {
    companion object {
        /**
         * Shared by create and fromApiData, so both show the time the same way.
         */
        private val timeFormatter = DateUtils.createDateFormat("HH:mm")
        
        /**
         * The id is a random UUID and the time is taken at the call, so two calls never share a
         * timestamp source with the server.
         */
        fun create(
            senderId: Int,
            receiverId: Int,
            content: String? = null,
            imageUrl: String? = null
        ): ChatMessage {
            val timestamp = System.currentTimeMillis()
            return ChatMessage(
                id = UUID.randomUUID().toString(),
                senderId = senderId,
                receiverId = receiverId,
                content = content,
                imageUrl = imageUrl,
                timestamp = timestamp,
                formattedTime = timeFormatter.format(Date(timestamp))
            )
        }
        
        /**
         * 从数据库实体转换为消息对象
         */
        fun fromEntity(entity: ChatMessageEntity): ChatMessage {
            // formattedTime is copied as stored, not rebuilt from timestamp.
            return ChatMessage(
                id = entity.id,
                senderId = entity.senderId,
                receiverId = entity.receiverId,
                content = entity.content,
                imageUrl = entity.imageUrl,
                timestamp = entity.timestamp,
                formattedTime = entity.formattedTime
            )
        }
        
        /**
         * 转换为数据库实体
         */
        fun toEntity(message: ChatMessage): ChatMessageEntity {
            return ChatMessageEntity(
                id = message.id,
                senderId = message.senderId,
                receiverId = message.receiverId,
                content = message.content,
                imageUrl = message.imageUrl,
                timestamp = message.timestamp,
                formattedTime = message.formattedTime
            )
        }
        
        /**
         * 从API返回的ChatMessageData创建ChatMessage
         * @param apiMessage API返回的消息数据
         * @return 转换后的ChatMessage对象
         */
        fun fromApiData(apiMessage: ChatMessageData): ChatMessage {
            // Formats are tried in list order and the first one that parses wins; the
            // space-separated pattern only matters when the string has no 'T'.
            val timestamp = try {
                // 支持多种日期格式
                val dateFormats = listOf(
                    DateUtils.createDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"),
                    DateUtils.createDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
                    DateUtils.createDateFormat("yyyy-MM-dd HH:mm:ss")
                )
                
                // SimpleDateFormat reads every fraction digit as milliseconds, so a six-digit
                // (microsecond) fraction is cut to its first three digits before parsing.
                val createdAt = apiMessage.createdAt.replace(Regex("(\\.\\d{3})\\d+"), "$1")
                // Stays null if every format throws, which sends the block to the current-time
                // fallback.
                var parsedDate: java.util.Date? = null
                for (format in dateFormats) {
                    try {
                        parsedDate = format.parse(createdAt)
                        // parse returns a date or throws, so a non-null result ends the search.
                        if (parsedDate != null) break
                    } catch (e: Exception) {
                        // 继续尝试下一个格式
                    }
                }
                
                // 所有格式都失败时使用当前时间
                parsedDate?.time ?: System.currentTimeMillis()
            } catch (e: Exception) {
                // 解析过程出错时使用当前时间
                Log.w("ChatMessage", "解析时间失败: ${apiMessage.createdAt}", e)
                // This branch handles failures outside the per-format tries and logs them.
                // Per-format failures stay silent.
                System.currentTimeMillis()
            }
            
            // The sender and receiver ids come from the nested sender and receiver objects.
            // formattedTime is rebuilt from the parsed or fallback timestamp, so for example a
            // fallback shows the local clock time.
            return ChatMessage(
                id = apiMessage.id,
                senderId = apiMessage.sender.id,
                receiverId = apiMessage.receiver.id,
                content = apiMessage.content,
                imageUrl = apiMessage.imageUrl,
                timestamp = timestamp,
                formattedTime = timeFormatter.format(Date(timestamp))
            )
        }
    }
}
