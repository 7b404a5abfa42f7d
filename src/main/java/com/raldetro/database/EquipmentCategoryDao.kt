/*
 * Reads, clears and bulk-writes the cached equipment category table; a full refresh needs
 * deleteAllCategories first, because REPLACE only overwrites rows whose id repeats.
 */
package com.raldetro.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EquipmentCategoryDao {
    /**
     * Backticks are needed because order is an SQL keyword; id breaks ties between equal order
     * values.
     */
    @Query("SELECT * FROM equipment_categories ORDER BY `order`, id")
    suspend fun getAllCategoriesSync(): List<EquipmentCategoryEntity>

    @Query("DELETE FROM equipment_categories")
    suspend fun deleteAllCategories()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllCategories(categories: List<EquipmentCategoryEntity>)
}
