package com.raldetro.api

/** 创建动态回复请求体 */
data class CreateFeedReplyRequest(
    val content: String
)
