/*
 * Writes every description the callback receives into shared Compose state, recomposing its
 * readers.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState

internal class PlanDescriptionChangeHandler(private val planDescription: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(description: String) {
        this.planDescription.value = description
    }
}
