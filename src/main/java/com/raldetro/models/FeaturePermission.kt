/*
 * Links a feature code and name to boolean permission flags keyed by string.
 */
package com.raldetro.models

data class FeaturePermission(
    val code: String,
    val name: String,
    val permissions: Map<String, Boolean>
)
