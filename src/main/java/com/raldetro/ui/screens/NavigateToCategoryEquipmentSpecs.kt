/*
 * Navigates to a route that carries the category's id and name as path segments; for example, id 5
 * and name Drills give category_equipment_specs/5/Drills.
 */
package com.raldetro.ui.screens

import androidx.navigation.NavController
import com.raldetro.api.EquipmentCategory

internal class NavigateToCategoryEquipmentSpecs(
    private val navController: NavController
) : (EquipmentCategory) -> Unit {
    override fun invoke(category: EquipmentCategory) {
        navController.navigate("category_equipment_specs/${category.id}/${category.name}")
    }
}
