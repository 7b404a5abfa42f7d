/*
 * States of a unit operation, where Success and Error each carry only a text message.
 */
package com.raldetro.viewmodel

sealed class UnitOperationState {
    object Idle : UnitOperationState()
    object Loading : UnitOperationState()
    data class Success(val message: String) : UnitOperationState()
    data class Error(val message: String) : UnitOperationState()
}
