/*
 * Component with an id and code, holding a list of ComponentNumberItem entries.
 */
package com.raldetro.api

data class ComponentItem(
    val id: Int,
    val code: String,
    val name: String?,
    val description: String?,
    val numbers: List<ComponentNumberItem> = emptyList()
)
