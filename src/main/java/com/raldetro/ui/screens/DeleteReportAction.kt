/*
 * Click handler that asks the report view model to delete one report, passing only the id of the
 * report captured at construction.
 */
package com.raldetro.ui.screens

import com.raldetro.api.InspectionReportItem
import com.raldetro.viewmodel.InspectionReportViewModel

internal class DeleteReportAction(
    private val reportViewModel: InspectionReportViewModel,
    private val report: InspectionReportItem,
) : (() -> Unit) {
    override operator fun invoke() {
        reportViewModel.deleteInspectionReport(report.id)
    }

}
