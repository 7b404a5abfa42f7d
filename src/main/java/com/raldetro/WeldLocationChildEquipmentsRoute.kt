/*
 * Reads a unit and an optional parent equipment from the back stack entry's string arguments,
 * URL-decodes both names and passes all four values to WeldLocationEquipmentsScreen. The extension
 * function below builds the route and feeds it the current entry.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.WeldLocationEquipmentsScreen

/**
 * Navigation destination content showing the child equipments of a parent equipment
 * within a unit; the name arguments are URL-encoded.
 */
class WeldLocationChildEquipmentsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing or non-numeric "unitId", such as "abc", becomes 0, while "12" becomes 12.
        val unitId = backStackEntry.arguments?.getString("unitId")?.toIntOrNull() ?: 0
            val unitNameEncoded = backStackEntry.arguments?.getString("unitName") ?: ""
            // Decodes as UTF-8, so "Unit%20A" and "Unit+A" both become "Unit A"; if decode throws,
            // as on a malformed escape like "%G1", the still-encoded text is shown instead.
            val unitName = try {
                java.net.URLDecoder.decode(unitNameEncoded, java.nio.charset.StandardCharsets.UTF_8.toString())
            } catch (e: Exception) {
                unitNameEncoded
            }
            // Unlike unitId this has no fallback, so a missing or non-numeric value reaches the
            // screen as null.
            val parentEquipmentId = backStackEntry.arguments?.getString("parentEquipmentId")?.toIntOrNull()
            val parentEquipmentNameEncoded = backStackEntry.arguments?.getString("parentEquipmentName") ?: ""
            // Same decode-or-keep-raw handling as the unit name; a missing argument decodes from
            // "" to "".
            val parentEquipmentName = try {
                java.net.URLDecoder.decode(parentEquipmentNameEncoded, java.nio.charset.StandardCharsets.UTF_8.toString())
            } catch (e: Exception) {
                parentEquipmentNameEncoded
            }
            WeldLocationEquipmentsScreen(
                navController = navController,
                unitId = unitId,
                unitName = unitName,
                parentEquipmentId = parentEquipmentId,
                parentEquipmentName = parentEquipmentName
            )
        
    }
}

/**
 * Creates a fresh route per call and passes this scope and the entry from currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.weldLocationChildEquipmentsScreen(navController: NavHostController) =
    WeldLocationChildEquipmentsRoute(navController)(this, currentBackStackEntry())
