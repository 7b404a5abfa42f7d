/*
 * Adapts a flow of stored message entities into a flow of chat messages, re-sorting each emitted
 * list by timestamp.
 */
package com.raldetro.viewmodel

import com.raldetro.database.ChatMessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 辅助函数：将Flow<List<ChatMessageEntity>>转换为按时间戳排序的Flow<List<ChatMessage>>
 */
internal class ChatMessagesFlow(private val upstream: Flow<List<ChatMessageEntity>>) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        // Each upstream list becomes exactly one downstream emission; sortedBy is stable, so equal
        // timestamps keep entity order.
        upstream.collect { entities ->
            collector.emit(entities.map { ChatMessage.fromEntity(it) }.sortedBy { it.timestamp })
        }
    }
}
