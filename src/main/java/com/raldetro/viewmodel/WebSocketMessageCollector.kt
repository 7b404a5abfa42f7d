/*
 * Receives messages pushed over the WebSocket and saves each one the signed-in user sent or
 * received into the local database, through the view model's DAO. Null values and messages between
 * other users are skipped. Conversion and insert failures are only logged, so collection keeps
 * going.
 */
package com.raldetro.viewmodel

import android.util.Log
import com.raldetro.api.ChatMessageData
import com.raldetro.models.User
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集WebSocket推送的消息
 */
internal class WebSocketMessageCollector(
    private val currentUser: User,
    private val viewModel: ChatViewModel
) : FlowCollector<ChatMessageData?> {
    override suspend fun emit(value: ChatMessageData?) {
        // A null emission is dropped without any logging.
        value ?: return
        Log.d("ChatViewModel", "收到WebSocket消息: ID=${value.id}, 发送者=${value.sender.id}, 接收者=${value.receiver.id}, 内容=${value.content?.take(50)}")
        Log.d("ChatViewModel", "当前用户ID=${currentUser.id}, 聊天对象ID=${viewModel.chatUserId}")
        
        // 仅当消息与当前登录用户相关时保存到本地库；
        // 与对方是否为同一会话对象无关
        val isRelevantToCurrentUser = (value.sender.id == currentUser.id || value.receiver.id == currentUser.id)
        
        if (isRelevantToCurrentUser) {
            Log.d("ChatViewModel", "消息与当前用户相关，保存到本地数据库")
            try {
                // The API payload is converted to a ChatMessage and then to an entity before it is
                // inserted.
                val chatMessage = ChatMessage.fromApiData(value)
                viewModel.chatMessageDao.insertMessage(ChatMessage.toEntity(chatMessage))
                Log.d("ChatViewModel", "WebSocket消息已保存到本地数据库: ${chatMessage.id}")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "保存WebSocket消息到本地数据库失败: ${value.id}", e)
                e.printStackTrace()
            }
        } else {
            Log.d("ChatViewModel", "消息与当前用户无关，忽略")
        }
    }
}
