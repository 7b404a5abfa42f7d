/*
 * Suspends to read the stored auth token, which may be null.
 */
package com.raldetro.viewmodel

/**
 * 同步获取认证令牌
 */
internal suspend fun ChatViewModel.fetchAuthToken(): String? {
    return preferencesManager.getAuthTokenSync()
}
