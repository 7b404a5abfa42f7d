package com.raldetro.api

import com.google.gson.annotations.SerializedName

// --- Password Management Models ---
data class ChangePasswordRequest(
    @SerializedName("old_password")
    val oldPassword: String,
    @SerializedName("new_password")
    val newPassword: String,
    @SerializedName("new_password_confirm")
    val newPasswordConfirm: String
)
