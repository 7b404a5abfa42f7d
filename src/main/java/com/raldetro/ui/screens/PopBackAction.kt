/*
 * Click handler that pops one entry off the wrapped NavController's back stack, used by
 * BackNavigationIcon.
 */
package com.raldetro.ui.screens

import androidx.navigation.NavController

@JvmInline
internal value class PopBackAction(private val navController: NavController) : (() -> Unit) {
    override operator fun invoke() {
        navController.popBackStack()
    }

}
