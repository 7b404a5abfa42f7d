/*
 * Keeps the login token, an authenticated flag, user id, username, email and an API base URL in
 * the Context's Preferences DataStore. The authToken and isAuthenticated flows emit again on every
 * change. The suspend getters take a single snapshot with first(). Every write runs inside one
 * edit transaction.
 */
package com.raldetro.utils

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class PreferencesManager(context: Context) {
    private val dataStore = context.dataStore

    companion object {
        private val AUTH_TOKEN_KEY = stringPreferencesKey("auth_token")
        private val IS_AUTHENTICATED_KEY = booleanPreferencesKey("is_authenticated")
        /**
         * The user id is stored as a string; getUserId parses it back, so "42" gives 42, while
         * "abc" or a missing key gives null.
         */
        val USER_ID_KEY = stringPreferencesKey("user_id")
        private val USERNAME_KEY = stringPreferencesKey("username")
        private val EMAIL_KEY = stringPreferencesKey("email")
        private val API_BASE_URL_KEY = stringPreferencesKey("api_base_url")
        
        // 从DataStore读取用户ID，不存在或无法解析为整数时返回null
        suspend fun getUserId(context: Context): Int? {
            val dataStore = context.dataStore
            val userIdStr = dataStore.data
                .map { preferences ->
                    preferences[USER_ID_KEY]
                }
                .first()
            return userIdStr?.toIntOrNull()
        }
    }

    val authToken: Flow<String?> = dataStore.data.map { preferences ->
        preferences[AUTH_TOKEN_KEY]
    }

    /**
     * Returns the same flow as authToken.
     */
    fun getToken(): Flow<String?> = authToken

    val isAuthenticated: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[IS_AUTHENTICATED_KEY] ?: false
    }

    suspend fun saveAuthToken(token: String) {
        dataStore.edit { preferences ->
            preferences[AUTH_TOKEN_KEY] = token
            // Token and flag are written in the same transaction, so collectors never see the new
            // token without the flag set.
            preferences[IS_AUTHENTICATED_KEY] = true
        }
    }

    suspend fun saveUserInfo(userId: String, username: String, email: String) {
        dataStore.edit { preferences ->
            preferences[USER_ID_KEY] = userId
            preferences[USERNAME_KEY] = username
            preferences[EMAIL_KEY] = email
        }
    }

    /**
     * Removes the token, the flag and the three user fields, but keeps API_BASE_URL_KEY.
     */
    suspend fun clearAuth() {
        dataStore.edit { preferences ->
            preferences.remove(AUTH_TOKEN_KEY)
            preferences.remove(IS_AUTHENTICATED_KEY)
            preferences.remove(USER_ID_KEY)
            preferences.remove(USERNAME_KEY)
            preferences.remove(EMAIL_KEY)
        }
    }
    
    /**
     * Removes only the token; IS_AUTHENTICATED_KEY keeps its current value.
     */
    suspend fun clearAuthToken() {
        dataStore.edit { preferences ->
            preferences.remove(AUTH_TOKEN_KEY)
        }
    }
    
    suspend fun setAuthStatus(isAuthenticated: Boolean) {
        dataStore.edit { preferences ->
            preferences[IS_AUTHENTICATED_KEY] = isAuthenticated
        }
    }
    
    suspend fun getAuthTokenSync(): String? {
        // 直接获取当前值而不是Flow
        return dataStore.data.map { preferences ->
            preferences[AUTH_TOKEN_KEY]
        }.first()
    }

    // API 基础URL的存取
    suspend fun saveApiBaseUrl(url: String) {
        dataStore.edit { preferences ->
            preferences[API_BASE_URL_KEY] = url
        }
    }

    /**
     * Returns null until saveApiBaseUrl has stored a value.
     */
    suspend fun getApiBaseUrlSync(): String? {
        return dataStore.data.map { preferences ->
            preferences[API_BASE_URL_KEY]
        }.first()
    }
}
