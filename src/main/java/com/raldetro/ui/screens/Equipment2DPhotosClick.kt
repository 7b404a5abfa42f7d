package com.raldetro.ui.screens

import android.net.Uri
import androidx.navigation.NavController
import com.raldetro.models.Equipment

internal class Equipment2DPhotosClick(
    private val navController: NavController,
    private val equipment: Equipment,
) : () -> Unit {
    override fun invoke() {
        // The route takes the equipment id, then its name encoded as one path segment.
        navController.navigate("equipment_2d_photos/${equipment.id}/${Uri.encode(equipment.name)}")
    }
}
