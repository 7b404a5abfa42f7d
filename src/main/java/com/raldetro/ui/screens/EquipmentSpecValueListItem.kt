package com.raldetro.ui.screens

// Helper class for displaying spec values in the list
data class EquipmentSpecValueListItem(
    val id: Int?,
    val specId: Int,
    val specName: String,
    val unit: String?,
    val value: String?
)
