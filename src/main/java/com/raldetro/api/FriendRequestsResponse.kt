/*
 * Friend-request list result; the friend_requests key maps to friendRequests, which, like message,
 * defaults to null.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class FriendRequestsResponse(
    val success: Boolean,
    val message: String? = null,
    @SerializedName("friend_requests")
    val friendRequests: List<FriendRequest>? = null
)
