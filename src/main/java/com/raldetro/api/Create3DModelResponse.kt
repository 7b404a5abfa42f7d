package com.raldetro.api

import com.google.gson.annotations.SerializedName

/**
 * fileUrl stays empty until the model is built.
 */
data class Create3DModelResponse(
    val id: Int,
    val name: String? = null,
    @SerializedName("file_url") val fileUrl: String? = null
)
