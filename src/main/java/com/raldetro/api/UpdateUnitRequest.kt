/*
 * Holds optional unit fields for an update, each defaulting to null.
 */
package com.raldetro.api

data class UpdateUnitRequest(
    val name: String? = null,
    val code: String? = null,
    val description: String? = null
)
