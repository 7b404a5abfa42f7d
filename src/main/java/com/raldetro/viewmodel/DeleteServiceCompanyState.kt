/*
 * Tracks a service company deletion as idle, loading, success, or error with a message.
 */
package com.raldetro.viewmodel

sealed class DeleteServiceCompanyState {
    object Idle : DeleteServiceCompanyState()
    object Loading : DeleteServiceCompanyState()
    object Success : DeleteServiceCompanyState()
    data class Error(val message: String) : DeleteServiceCompanyState()
}
