/*
 * Suspends while collecting pushed messages, and returns at once when there is no client.
 */
package com.raldetro.viewmodel

import com.raldetro.models.User

/**
 * 收集WebSocket推送的消息
 */
internal suspend fun ChatViewModel.collectWebSocketMessages(currentUser: User) {
    webSocketClient?.receivedMessages?.collect(WebSocketMessageCollector(currentUser, this))
}
