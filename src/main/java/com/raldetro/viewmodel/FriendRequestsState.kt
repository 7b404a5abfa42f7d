/*
 * Four exclusive load states for friend requests; only Success holds the list, and only Error
 * holds a message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.FriendRequest

sealed class FriendRequestsState {
    object Idle : FriendRequestsState()
    object Loading : FriendRequestsState()
    data class Success(val requests: List<FriendRequest>) : FriendRequestsState()
    data class Error(val message: String) : FriendRequestsState()
}
