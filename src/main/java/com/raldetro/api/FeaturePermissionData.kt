/*
 * Maps one code string to a set of named boolean permission flags.
 */
package com.raldetro.api

data class FeaturePermissionData(
    val code: String,
    val permissions: Map<String, Boolean>
)
