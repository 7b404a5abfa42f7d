/*
 * Friends list result; message and friends are null when they are not supplied.
 */
package com.raldetro.api

data class FriendsResponse(
    val success: Boolean,
    val message: String? = null,
    val friends: List<Friend>? = null
)
