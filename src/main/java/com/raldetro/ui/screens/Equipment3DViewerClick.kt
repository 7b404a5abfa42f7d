package com.raldetro.ui.screens

import android.net.Uri
import androidx.navigation.NavController
import com.raldetro.models.Equipment

internal class Equipment3DViewerClick(
    private val navController: NavController,
    private val equipment: Equipment,
) : () -> Unit {
    override fun invoke() {
        // The route takes the equipment id, then its name encoded as one path segment.
        navController.navigate("equipment_3d_viewer/${equipment.id}/${Uri.encode(equipment.name)}")
    }
}
