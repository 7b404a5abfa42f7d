/*
 * Writes each received title into shared Compose state, recomposing its readers.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class PlanTitleChangeHandler(private val planTitle: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(title: String) {
        this.planTitle.value = title
    }
}
