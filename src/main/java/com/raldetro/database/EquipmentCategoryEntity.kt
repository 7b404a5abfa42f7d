package com.raldetro.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A cached equipment category; cachedAt is when it was read from the server.
 */
@Entity(tableName = "equipment_categories")
data class EquipmentCategoryEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val description: String?,
    val order: Int,
    val createdAt: String,
    val updatedAt: String,
    val cachedAt: Long
)
