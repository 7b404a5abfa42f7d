/*
 * Four exclusive load states for the friend list; Success and Error compare by their single field.
 */
package com.raldetro.viewmodel

import com.raldetro.api.Friend

sealed class FriendsState {
    object Idle : FriendsState()
    object Loading : FriendsState()
    data class Success(val friends: List<Friend>) : FriendsState()
    data class Error(val message: String) : FriendsState()
}
