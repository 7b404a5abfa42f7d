/*
 * Four exhaustive states for a member list; Success holds the list, which may be empty.
 */
package com.raldetro.viewmodel

import com.raldetro.models.Member

sealed class MembersState {
    object Idle : MembersState()
    object Loading : MembersState()
    data class Success(val members: List<Member>) : MembersState()
    data class Error(val message: String) : MembersState()
}
