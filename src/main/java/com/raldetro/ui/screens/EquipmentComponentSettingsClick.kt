package com.raldetro.ui.screens

import android.net.Uri
import androidx.navigation.NavController
import com.raldetro.models.Equipment

internal class EquipmentComponentSettingsClick(
    private val navController: NavController,
    private val equipment: Equipment,
) : () -> Unit {
    override fun invoke() {
        // The route takes the equipment id, then its name encoded as one path segment.
        navController.navigate("equipment_component_settings/${equipment.id}/${Uri.encode(equipment.name)}")
    }
}
