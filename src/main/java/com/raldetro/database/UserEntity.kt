package com.raldetro.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A user stored locally: the signed-in user and the contacts beside it. professionalCategories is
 * kept as JSON.
 */
@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val id: Int,
    val username: String,
    val email: String,
    val lastName: String?,
    val avatar: String?,
    val phone: String?,
    val isSuperuser: Boolean,
    val isStaff: Boolean,
    val professionalCategories: String?,
    val updatedAt: Long = System.currentTimeMillis()
)
