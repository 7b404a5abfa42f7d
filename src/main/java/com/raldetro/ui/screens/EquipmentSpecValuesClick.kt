package com.raldetro.ui.screens

import android.net.Uri
import androidx.navigation.NavController
import com.raldetro.models.Equipment

internal class EquipmentSpecValuesClick(
    private val navController: NavController,
    private val equipment: Equipment,
) : () -> Unit {
    override fun invoke() {
        // Same route as EquipmentSpecValuesOpen, built from id and encoded name.
        navController.navigate("equipment_spec_values_list/${equipment.id}/${Uri.encode(equipment.name)}")
    }
}
