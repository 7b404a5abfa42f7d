package com.raldetro.ui.screens

import androidx.navigation.NavController
import com.raldetro.models.Equipment

internal class EquipmentSpecValuesOpen(
    private val navController: NavController,
    private val equipment: Equipment,
) : () -> Unit {
    override fun invoke() {
        // Same route as EquipmentSpecValuesClick, built from id and name as given.
        navController.navigate("equipment_spec_values_list/${equipment.id}/${equipment.name}")
    }
}
