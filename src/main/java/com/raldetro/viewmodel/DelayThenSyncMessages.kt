/*
 * Waits half a second, then syncs messages from the server.
 */
package com.raldetro.viewmodel

import kotlinx.coroutines.delay

/**
 * 延迟后同步消息的辅助函数
 */
internal suspend fun ChatViewModel.delayThenSyncMessages() {
    delay(500) // 延迟500毫秒
    syncMessagesFromServer()
}
