/*
 * Navigates the given NavController to the "profile" route each time it is invoked, as a () ->
 * Unit callback.
 */
package com.raldetro.ui.screens

import androidx.navigation.NavController

internal class DashboardProfileNavigation(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("profile")
    }
}
