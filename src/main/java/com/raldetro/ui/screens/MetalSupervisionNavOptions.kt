package com.raldetro.ui.screens

import androidx.navigation.NavOptionsBuilder

private object MetalSupervisionNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(opts: NavOptionsBuilder) {
        // Keeps metal_supervision on the back stack, dropping only screens above it.
        opts.popUpTo("metal_supervision") { inclusive = false }
        opts.launchSingleTop = true
    }
}
