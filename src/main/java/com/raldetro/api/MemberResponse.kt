package com.raldetro.api

import com.raldetro.models.Member

/**
 * Ответ с информацией о привязке к компании
 */
data class MemberResponse(
    val success: Boolean,
    val message: String? = null,
    val member: Member? = null
)
