/*
 * Four sealed weld-location states: Success holds a list of NDTWeldLocationItem and Error a
 * message, so a when over them needs no else branch.
 */
package com.raldetro.viewmodel

import com.raldetro.api.NDTWeldLocationItem

sealed class NDTWeldLocationsState {
    object Idle : NDTWeldLocationsState()
    object Loading : NDTWeldLocationsState()
    data class Success(val weldLocations: List<NDTWeldLocationItem>) : NDTWeldLocationsState()
    data class Error(val message: String) : NDTWeldLocationsState()
}
