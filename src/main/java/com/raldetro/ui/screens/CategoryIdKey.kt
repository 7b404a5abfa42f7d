/*
 * Maps a category to its id, for use where a per-item key is expected.
 */
package com.raldetro.ui.screens

import com.raldetro.api.EquipmentCategory

internal object CategoryIdKey : (EquipmentCategory) -> Any? {
    override fun invoke(category: EquipmentCategory): Any? {
        return category.id
    }
}
