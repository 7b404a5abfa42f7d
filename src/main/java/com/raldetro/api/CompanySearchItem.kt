/*
 * Company search entry: id and name are required, while the description and contact fields may be
 * null.
 */
package com.raldetro.api

data class CompanySearchItem(
    val id: Int,
    val name: String,
    val description: String?,
    val address: String?,
    val phone: String?,
    val email: String?
)
