/*
 * Four states for loading the unit list; Success holds the fetched units.
 */
package com.raldetro.viewmodel

sealed class UnitsState {
    object Idle : UnitsState()
    object Loading : UnitsState()
    data class Success(val units: List<com.raldetro.models.Unit>) : UnitsState()
    data class Error(val message: String) : UnitsState()
}
