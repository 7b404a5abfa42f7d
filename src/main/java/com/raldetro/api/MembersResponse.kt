/*
 * Holds a reply's success flag, optional message and optional member list.
 */
package com.raldetro.api

import com.raldetro.models.Member

data class MembersResponse(
    val success: Boolean,
    val message: String? = null,
    val members: List<Member>? = null
)
