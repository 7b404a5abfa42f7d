/*
 * Converts between the User model and the Room UserEntity row, turning the professional category
 * list into a JSON string and back with one shared Gson instance.
 */
package com.raldetro.database

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raldetro.models.ProfessionalCategory
import com.raldetro.models.User

object UserMapper {
    private val gson = Gson()

    /**
     * updatedAt is not passed, so each conversion stamps the current time through the entity's
     * default.
     */
    fun toEntity(user: User): UserEntity = UserEntity(
        id = user.id,
        username = user.username,
        email = user.email,
        lastName = user.lastName,
        avatar = user.avatar,
        phone = user.phone,
        isSuperuser = user.isSuperuser,
        isStaff = user.isStaff,
        professionalCategories = user.professionalCategories?.let { gson.toJson(it) }
    )

    fun toModel(entity: UserEntity): User = User(
        id = entity.id,
        username = entity.username,
        email = entity.email,
        lastName = entity.lastName,
        avatar = entity.avatar,
        phone = entity.phone,
        isSuperuser = entity.isSuperuser,
        isStaff = entity.isStaff,
        professionalCategories = entity.professionalCategories?.let {
            // The TypeToken keeps the List element type, so Gson builds ProfessionalCategory
            // objects rather than maps; a null column gives null, not an empty list.
            gson.fromJson<List<ProfessionalCategory>>(it, object : TypeToken<List<ProfessionalCategory>>() {}.type)
        }
    )
}
