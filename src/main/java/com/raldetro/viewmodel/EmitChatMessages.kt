/*
 * Adapts flows of stored chat message entity lists for collectors that expect chat message lists.
 */
package com.raldetro.viewmodel

import com.raldetro.database.ChatMessageEntity
import com.raldetro.database.toChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

// 将最新的数据库消息流转换为聊天消息列表并转发
internal suspend fun FlowCollector<List<ChatMessage>>.emitChatMessages(
            entityLists: Flow<List<ChatMessageEntity>>
        ) {
            // Suspends until the entity flow completes; each upstream list, including an empty
            // one, yields one converted list in the same order.
            emitAll(
                entityLists.map { entities -> entities.map { entity -> entity.toChatMessage() } }
            )
        }
