/*
 * Four progress states for an update request; only Error carries data, a message.
 */
package com.raldetro.viewmodel

/**
 * 更新焊口位置状态
 */
sealed class UpdateWeldLocationState {
    object Idle : UpdateWeldLocationState()
    object Loading : UpdateWeldLocationState()
    object Success : UpdateWeldLocationState()
    data class Error(val message: String) : UpdateWeldLocationState()
}
