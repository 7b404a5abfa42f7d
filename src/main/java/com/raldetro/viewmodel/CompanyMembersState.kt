/*
 * Represents a company member load as one of four states: idle, loading, loaded members, or an
 * error message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.CompanyMember

sealed class CompanyMembersState {
    object Idle : CompanyMembersState()
    object Loading : CompanyMembersState()
    data class Success(val members: List<CompanyMember>) : CompanyMembersState()
    data class Error(val message: String) : CompanyMembersState()
}
