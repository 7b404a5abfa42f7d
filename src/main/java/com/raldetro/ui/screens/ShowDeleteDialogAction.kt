/*
 * Click handler that opens the delete dialog by storing its captured report in the shared dialog
 * state; HideDeleteDialogAction clears it.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.api.InspectionReportItem

internal class ShowDeleteDialogAction(
    private val report: InspectionReportItem,
    private val showDeleteDialog: MutableState<InspectionReportItem?>,
) : (() -> Unit) {
    override operator fun invoke() {
        showDeleteDialog.value = report
    }

}
