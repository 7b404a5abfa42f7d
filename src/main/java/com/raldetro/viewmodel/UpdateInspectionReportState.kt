/*
 * Inspection report update states, where Success holds a non-null InspectionReportItem and Error
 * holds a message string.
 */
package com.raldetro.viewmodel

import com.raldetro.api.InspectionReportItem

// تحديث تقرير فحص
sealed class UpdateInspectionReportState {
    object Idle : UpdateInspectionReportState()
    object Loading : UpdateInspectionReportState()
    data class Success(val report: InspectionReportItem) : UpdateInspectionReportState()
    data class Error(val message: String) : UpdateInspectionReportState()
}
