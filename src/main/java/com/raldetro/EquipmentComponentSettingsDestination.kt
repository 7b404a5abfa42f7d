/*
 * Shows the equipment component-settings screen for the equipment named by a back-stack entry's
 * arguments, reached by building a destination around the nav controller and calling its invoke
 * inside with.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.EquipmentComponentSettingsScreen

internal class EquipmentComponentSettingsDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // An absent or non-numeric equipmentId becomes 0; equipmentName is passed on as stored,
        // without URL decoding, or as an empty string if absent.
        val equipmentId = backStackEntry.arguments?.getString("equipmentId")?.toIntOrNull() ?: 0
        val equipmentName = backStackEntry.arguments?.getString("equipmentName") ?: ""
        EquipmentComponentSettingsScreen(
            navController = navController,
            equipmentId = equipmentId,
            equipmentName = equipmentName
        )
    }
}

@Composable
internal fun AnimatedContentScope.equipmentComponentSettingsScreen(navController: NavHostController) =
    with(EquipmentComponentSettingsDestination(navController)) { invoke(currentBackStackEntry()) }
