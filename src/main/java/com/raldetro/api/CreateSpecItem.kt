package com.raldetro.api

import com.google.gson.annotations.SerializedName

/** 单条设备规格项（用于批量创建） */
data class CreateSpecItem(
    val name: String,
    @SerializedName("data_type") val dataType: String = "text",
    val unit: String? = null,
    @SerializedName("is_required") val isRequired: Boolean = false,
    @SerializedName("default_value") val defaultValue: String? = null,
    val order: Int = 0
)
