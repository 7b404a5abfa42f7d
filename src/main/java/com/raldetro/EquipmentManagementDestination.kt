/*
 * Shows the equipment management screen, which needs only the nav controller; the destination's
 * invoke takes a back-stack entry but reads no arguments from it.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.EquipmentManagementScreen

internal class EquipmentManagementDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        EquipmentManagementScreen(navController = navController)
    }
}

@Composable
internal fun AnimatedContentScope.equipmentManagementScreen(navController: NavHostController) =
    with(EquipmentManagementDestination(navController)) { invoke(currentBackStackEntry()) }
