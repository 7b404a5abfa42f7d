/*
 * Reads a navigation back-stack entry's arguments and shows the equipment-children screen with
 * them. The top-level composable wraps the nav controller in a destination object and calls its
 * invoke inside with, so the object supplies the controller while the enclosing
 * AnimatedContentScope serves as invoke's receiver.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.EquipmentChildrenScreen

internal class EquipmentChildrenDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing or non-numeric unitId, such as "12a", makes toIntOrNull return null, so the
        // screen gets 0; parentEquipmentId below is defaulted the same way.
        val unitId = backStackEntry.arguments?.getString("unitId")?.toIntOrNull() ?: 0
        val unitNameEncoded = backStackEntry.arguments?.getString("unitName") ?: ""
        // Names arrive URL-encoded; keep the raw value if decoding fails
        val unitName = try {
            // URLDecoder also turns "+" into a space, so "Pump+A%2F1" becomes "Pump A/1"; a broken
            // escape such as "a%2" throws and lands in the catch.
            java.net.URLDecoder.decode(unitNameEncoded, java.nio.charset.StandardCharsets.UTF_8.toString())
        } catch (e: Exception) {
            unitNameEncoded
        }
        val parentEquipmentId = backStackEntry.arguments?.getString("parentEquipmentId")?.toIntOrNull() ?: 0
        val parentEquipmentNameEncoded = backStackEntry.arguments?.getString("parentEquipmentName") ?: ""
        val parentEquipmentName = try {
            java.net.URLDecoder.decode(parentEquipmentNameEncoded, java.nio.charset.StandardCharsets.UTF_8.toString())
        } catch (e: Exception) {
            parentEquipmentNameEncoded
        }
        EquipmentChildrenScreen(
            navController = navController,
            unitId = unitId,
            unitName = unitName,
            parentEquipmentId = parentEquipmentId,
            parentEquipmentName = parentEquipmentName
        )
    }
}

@Composable
internal fun AnimatedContentScope.equipmentChildrenScreen(navController: NavHostController) =
    with(EquipmentChildrenDestination(navController)) { invoke(currentBackStackEntry()) }
