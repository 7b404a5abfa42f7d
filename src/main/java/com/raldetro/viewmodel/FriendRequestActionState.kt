/*
 * Four exclusive states of a friend request action, where Success and Error each carry only a
 * message string.
 */
package com.raldetro.viewmodel

sealed class FriendRequestActionState {
    object Idle : FriendRequestActionState()
    object Loading : FriendRequestActionState()
    data class Success(val message: String) : FriendRequestActionState()
    data class Error(val message: String) : FriendRequestActionState()
}
