/*
 * Four states for creating nondestructive test records.
 */
package com.raldetro.viewmodel

import com.raldetro.api.NondestructiveTestRecordItem

sealed class CreateRecordsState {
    object Idle : CreateRecordsState()
    object Loading : CreateRecordsState()
    /**
     * Success holds a list of records, which may be empty.
     */
    data class Success(val records: List<NondestructiveTestRecordItem>) : CreateRecordsState()
    data class Error(val message: String) : CreateRecordsState()
}
