/*
 * Models loading overdue components as idle, loading, success with an item list, or an error
 * message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.OverdueComponentItem

sealed class OverdueComponentsState {
    object Idle : OverdueComponentsState()
    object Loading : OverdueComponentsState()
    data class Success(val items: List<OverdueComponentItem>) : OverdueComponentsState()
    data class Error(val message: String) : OverdueComponentsState()
}
