/*
 * A click handler that sets the shared selected-tab state to index 1.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableIntState

internal class DashboardSelectTab1(
    private val selectedTab: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedTab.intValue = 1
    }
}
