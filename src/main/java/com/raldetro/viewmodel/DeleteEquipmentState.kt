/*
 * Tracks an equipment deletion as idle, loading, success, or error with a message.
 */
package com.raldetro.viewmodel

sealed class DeleteEquipmentState {
    object Idle : DeleteEquipmentState()
    object Loading : DeleteEquipmentState()
    object Success : DeleteEquipmentState()
    data class Error(val message: String) : DeleteEquipmentState()
}
