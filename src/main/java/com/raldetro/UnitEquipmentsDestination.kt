/*
 * Shows the equipments of one unit, taking the unit id and name from the back-stack entry and
 * passing them with the nav controller to UnitEquipmentsScreen.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.UnitEquipmentsScreen

internal class UnitEquipmentsDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // An absent or unparsable unitId becomes 0; unitName is passed as stored, with no URL
        // decoding, unlike the children destination.
        val unitId = backStackEntry.arguments?.getString("unitId")?.toIntOrNull() ?: 0
        val unitName = backStackEntry.arguments?.getString("unitName") ?: ""
        UnitEquipmentsScreen(
            navController = navController,
            unitId = unitId,
            unitName = unitName
        )
    }
}

@Composable
internal fun AnimatedContentScope.unitEquipmentsScreen(navController: NavHostController) =
    with(UnitEquipmentsDestination(navController)) { invoke(currentBackStackEntry()) }
