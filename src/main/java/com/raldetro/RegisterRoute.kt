/*
 * Renders the register destination: the extension function below builds a route around the
 * NavHostController and invokes it, which shows RegisterScreen with the same controller.
 */
package com.raldetro

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.raldetro.ui.screens.RegisterScreen

/**
 * Navigation destination content showing the register screen.
 */
class RegisterRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            RegisterScreen(navController = navController)
        
    }
}

/**
 * Constructs the route on each call and passes this scope and the entry from
 * currentBackStackEntry().
 */
@Composable
internal fun AnimatedContentScope.registerScreen(navController: NavHostController) =
    RegisterRoute(navController)(this, currentBackStackEntry())
