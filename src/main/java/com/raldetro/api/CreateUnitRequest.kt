/*
 * Request body for creating a unit, where only the name is required.
 */
package com.raldetro.api

data class CreateUnitRequest(
    val name: String,
    val code: String? = null,
    val description: String? = null
)
