package com.raldetro.api

/** 创建无损检测记录响应 */
data class CreateNondestructiveTestRecordsResponse(
    val success: Boolean,
    val message: String? = null,
    val records: List<NondestructiveTestRecordItem>? = null
)
