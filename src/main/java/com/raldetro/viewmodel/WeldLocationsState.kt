/*
 * Four states for loading the weld location list; Success holds the list, Error a message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.WeldLocationItem

/**
 * 焊口位置列表状态
 */
sealed class WeldLocationsState {
    object Idle : WeldLocationsState()
    object Loading : WeldLocationsState()
    data class Success(val weldLocations: List<WeldLocationItem>) : WeldLocationsState()
    data class Error(val message: String) : WeldLocationsState()
}
