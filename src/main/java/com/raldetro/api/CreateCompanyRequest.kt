package com.raldetro.api

/**
 * Only name is required.
 */
data class CreateCompanyRequest(
    val name: String,
    val description: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val website: String? = null
)
