/*
 * Member update states, where Success and Error each carry only a message string.
 */
package com.raldetro.viewmodel

// تحديث عضو
sealed class UpdateMemberState {
    object Idle : UpdateMemberState()
    object Loading : UpdateMemberState()
    data class Success(val message: String) : UpdateMemberState()
    data class Error(val message: String) : UpdateMemberState()
}
