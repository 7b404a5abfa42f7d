/*
 * Models sending a friend request; Success and Error each carry only a message string.
 */
package com.raldetro.viewmodel

sealed class SendFriendRequestState {
    object Idle : SendFriendRequestState()
    object Loading : SendFriendRequestState()
    data class Success(val message: String) : SendFriendRequestState()
    data class Error(val message: String) : SendFriendRequestState()
}
