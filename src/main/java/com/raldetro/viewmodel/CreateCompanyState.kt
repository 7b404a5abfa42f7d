/*
 * Four states of a company creation request, where the company in Success may be null.
 */
package com.raldetro.viewmodel

import com.raldetro.models.Company

sealed class CreateCompanyState {
    object Idle : CreateCompanyState()
    object Loading : CreateCompanyState()
    data class Success(val company: Company?) : CreateCompanyState()
    /**
     * When errors is not null, it maps each key to a list of messages.
     */
    data class Error(val message: String, val errors: Map<String, List<String>>?) : CreateCompanyState()
}
