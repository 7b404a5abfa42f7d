package com.raldetro.api

import com.google.gson.annotations.SerializedName

// Response for sending a friend request
data class SendFriendRequestResponse(
    val success: Boolean,
    val message: String?,
    @SerializedName("friend_request")
    val friendRequest: FriendRequest? = null
)
