/*
 * Request body carrying a single action string for a friend request.
 */
package com.raldetro.api

data class FriendRequestActionRequest(
    val action: String
)
