/*
 * Models saving spec values as idle, loading, a data-free Success singleton, or an error message.
 */
package com.raldetro.viewmodel

/**
 * Состояние сохранения фактических значений.
 */
sealed class SaveSpecValuesState {
    object Idle : SaveSpecValuesState()
    object Loading : SaveSpecValuesState()
    object Success : SaveSpecValuesState()
    data class Error(val message: String) : SaveSpecValuesState()
}
