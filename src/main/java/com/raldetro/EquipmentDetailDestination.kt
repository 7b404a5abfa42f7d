/*
 * Shows the equipment detail screen: the top-level composable wraps the nav controller in a
 * destination whose invoke reads the equipment id and name from the back-stack entry.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.EquipmentDetailScreen

internal class EquipmentDetailDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Missing or unparsable ids fall back to 0, and a missing name to an empty string; the
        // name is not URL-decoded here.
        val equipmentId = backStackEntry.arguments?.getString("equipmentId")?.toIntOrNull() ?: 0
        val equipmentName = backStackEntry.arguments?.getString("equipmentName") ?: ""
        EquipmentDetailScreen(
            navController = navController,
            equipmentId = equipmentId,
            equipmentName = equipmentName
        )
    }
}

@Composable
internal fun AnimatedContentScope.equipmentDetailScreen(navController: NavHostController) =
    with(EquipmentDetailDestination(navController)) { invoke(currentBackStackEntry()) }
