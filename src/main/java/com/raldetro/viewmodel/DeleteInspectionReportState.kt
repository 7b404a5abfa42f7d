/*
 * Tracks an inspection report deletion as idle, loading, success without payload, or error with a
 * message.
 */
package com.raldetro.viewmodel

sealed class DeleteInspectionReportState {
    object Idle : DeleteInspectionReportState()
    object Loading : DeleteInspectionReportState()
    object Success : DeleteInspectionReportState()
    data class Error(val message: String) : DeleteInspectionReportState()
}
