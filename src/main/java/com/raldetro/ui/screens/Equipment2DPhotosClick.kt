package com.raldetro.ui.screens

import androidx.navigation.NavController
import com.raldetro.models.Equipment

internal class Equipment2DPhotosClick(
    private val navController: NavController,
    private val equipment: Equipment,
) : () -> Unit {
    override fun invoke() {
        // The route takes the equipment id, then its name as given.
        navController.navigate("equipment_2d_photos/${equipment.id}/${equipment.name}")
    }
}
