/*
 * Request body whose single Int is serialized under the JSON key photo_count.
 */
package com.raldetro.api

import com.google.gson.annotations.SerializedName

data class Create3DModelRequest(
    @SerializedName("photo_count") val photoCount: Int
)
