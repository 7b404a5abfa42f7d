/*
 * Sends one chat message from the current user to chatUserId through the view model's DAO and API
 * service. With a user loaded, a locally created message is stored, the request is posted, and a
 * successful reply with data swaps the local row for the server's version. Without a user, it
 * starts loadCurrentUser, polls _currentUser, and hands the content to sendMessage once a user
 * appears, or sets _error if none does.
 */
package com.raldetro.viewmodel

import android.util.Log
import com.raldetro.api.SendMessageRequest

/**
 * Saves the message locally first, then posts it; any send failure sets _error but keeps the local
 * row.
 */
internal suspend fun ChatViewModel.sendMessageWithRetry(content: String) {
        Log.d("ChatViewModel", "=== 开始发送消息 ===")
        Log.d("ChatViewModel", "消息内容: $content")
        Log.d("ChatViewModel", "接收者ID: $chatUserId")
        // Read once here; the send path uses this snapshot throughout.
        val currentUser = _currentUser.value
        Log.d("ChatViewModel", "当前用户: ${currentUser?.id}, ${currentUser?.username}")
        currentUser?.let { user ->
            try {
                // Clears any earlier error so a stale message is not shown after a new attempt.
                _error.value = null
                // This local message's id is what the later delete removes once the server copy is
                // stored.
                val tempMessage = ChatMessage.create(user.id, chatUserId, content)
                // 先添加到本地数据库
                chatMessageDao.insertMessage(ChatMessage.toEntity(tempMessage))
                Log.d("ChatViewModel", "消息已保存到本地数据库: ${tempMessage.id}")
                
                val request = SendMessageRequest(
                    receiverId = chatUserId,
                    content = content
                )
                
                // 尝试发送到服务器，但如果失败不影响本地显示
                val response = try {
                    // UnknownHostException and SocketTimeoutException are subclasses of
                    // IOException, so they must be caught before it to keep their own messages;
                    // Exception comes last.
                    apiService.sendMessage(request)
                } catch (e: java.net.UnknownHostException) {
                    // Each return in these catches leaves the whole function, so the closing log
                    // at the end is skipped on these paths.
                    Log.e("ChatViewModel", "网络错误：无法解析主机名", e)
                    _error.value = "网络错误：无法连接到服务器，请检查网络连接和BASE_URL配置"
                    // 消息已经在本地，不需要从列表中移除
                    return
                } catch (e: java.net.SocketTimeoutException) {
                    Log.e("ChatViewModel", "网络错误：请求超时", e)
                    _error.value = "网络错误：请求超时，请检查网络连接"
                    return
                } catch (e: java.io.IOException) {
                    Log.e("ChatViewModel", "网络IO错误", e)
                    _error.value = "网络错误：${e.message}"
                    return
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "API调用异常", e)
                    _error.value = "发送消息失败: ${e.message}"
                    return
                }
                
                // A non-2xx status sets no _error; the local row stays as it is.
                if (response.isSuccessful) {
                    val body = response.body()
                    // Needs both the success flag and non-null data; otherwise only the local row
                    // remains.
                    if (body?.success == true && body.data != null) {
                        // 更新消息为服务器返回的数据
                        val serverMessage = ChatMessage.fromApiData(body.data)
                        // 更新本地数据库中的消息
                        chatMessageDao.insertMessage(ChatMessage.toEntity(serverMessage))
                        // Inserting the server copy before deleting the local one keeps the
                        // message in the table at every point between the two calls.
                        chatMessageDao.deleteMessage(tempMessage.id)
                        Log.d("ChatViewModel", "消息已更新到本地数据库: ${serverMessage.id}")
                    } else {
                        Log.w("ChatViewModel", "服务器返回失败，但消息已保存到本地")
                        // 消息已经在本地，不需要从列表中移除
                    }
                } else {
                    Log.w("ChatViewModel", "网络请求失败，但消息已保存到本地")
                    // 消息已经在本地，不需要从列表中移除
                }
            } catch (e: Exception) {
                // Catches failures outside the request itself, such as the DAO writes or
                // converting the reply.
                _error.value = "发送消息失败: ${e.message}"
                Log.e("ChatViewModel", "发送消息异常", e)
                // 消息已经在本地，不需要从列表中移除
            }
        } ?: run {
            Log.w("ChatViewModel", "当前用户为空，无法发送消息")
            Log.d("ChatViewModel", "尝试重新加载用户信息...")
            // 尝试重新加载用户信息
            loadCurrentUser()
            // 等待用户加载完成，最多等待2.5秒
            var retryCount = 0
            val maxRetries = 5
            // Polls at most 5 × 500 ms = 2.5 s and stops early once a user appears.
            while (retryCount < maxRetries && _currentUser.value == null) {
                kotlinx.coroutines.delay(500)
                retryCount++
                Log.d("ChatViewModel", "等待用户加载... ($retryCount/$maxRetries)")
            }
            
            val retriedUser = _currentUser.value
            if (retriedUser != null) {
                Log.d("ChatViewModel", "用户已加载，重试发送消息: ${retriedUser.username}")
                // Sends again only after a user has loaded within the wait.
                sendMessage(content)
            } else {
                Log.e("ChatViewModel", "用户仍未加载，发送失败。请检查登录状态。")
                // Reached only when all five waits passed and _currentUser is still null.
                _error.value = "用户信息未加载，请检查登录状态或重新登录"
            }
        }
        
        // Reached after a successful or failed reply, after the outer catch, and after both
        // no-user outcomes, but not after the request catches, which return early.
        Log.d("ChatViewModel", "=== 发送消息流程结束 ===")
    }
