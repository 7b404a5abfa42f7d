/*
 * A number listed under a component, with an id and an optional description.
 */
package com.raldetro.api

data class ComponentNumberItem(
    val id: Int,
    val number: String,
    val description: String?
)
