/*
 * Closed set of join-attempt states, where only Error carries data: a message string.
 */
package com.raldetro.viewmodel

sealed class JoinCompanyState {
    object Idle : JoinCompanyState()
    object Loading : JoinCompanyState()
    object Success : JoinCompanyState()
    data class Error(val message: String) : JoinCompanyState()
}
