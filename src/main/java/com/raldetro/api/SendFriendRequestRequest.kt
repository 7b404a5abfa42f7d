/*
 * Friend request body; the recipient goes out as to_user_id, and message defaults to empty.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class SendFriendRequestRequest(
    @SerializedName("to_user_id")
    val toUserId: Int,
    val message: String = ""
)
