/*
 * Renders the equipments of one unit: it reads the unit id and URL-encoded unit name from the back
 * stack entry's string arguments and shows WeldLocationEquipmentsScreen. The extension function
 * below creates the route and supplies the current entry.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.WeldLocationEquipmentsScreen

/**
 * Navigation destination content showing the equipments of a unit,
 * read from the "unitId" and URL-encoded "unitName" arguments.
 */
class WeldLocationEquipmentsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // "unitId" is parsed from a string; "3" yields 3, and an absent or non-numeric value
        // yields 0.
        val unitId = backStackEntry.arguments?.getString("unitId")?.toIntOrNull() ?: 0
            val unitNameEncoded = backStackEntry.arguments?.getString("unitName") ?: ""
            // Decoding is UTF-8, so "North%20Unit" becomes "North Unit"; a malformed escape makes
            // decode throw, and then the raw argument is kept.
            val unitName = try {
                java.net.URLDecoder.decode(unitNameEncoded, java.nio.charset.StandardCharsets.UTF_8.toString())
            } catch (e: Exception) {
                unitNameEncoded
            }
            // No parent equipment is passed here, so the screen receives only the unit values and
            // the controller.
            WeldLocationEquipmentsScreen(
                navController = navController,
                unitId = unitId,
                unitName = unitName
            )
        
    }
}

@Composable
internal fun AnimatedContentScope.weldLocationEquipmentsScreen(navController: NavHostController) =
    WeldLocationEquipmentsRoute(navController)(this, currentBackStackEntry())
