/*
 * Renders one report-list row: the report at the given index becomes a swipeable card whose edit
 * and delete callbacks store that report in the shared dialog states.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.raldetro.api.InspectionReportItem

internal class ReportItemContent(
    private val reports: List<InspectionReportItem>,
    private val showEditDialog: MutableState<InspectionReportItem?>,
    private val showDeleteDialog: MutableState<InspectionReportItem?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val report = reports[index]
        // remember keyed on the report keeps one callback per report across recompositions and
        // rebuilds it only when a different report appears at this index.
        val onEdit: () -> Unit = remember(report) {
            ShowEditDialogAction(report, showEditDialog)
        }
        val onDelete: () -> Unit = remember(report) {
            ShowDeleteDialogAction(report, showDeleteDialog)
        }
        SwipeableInspectionReportCard(
            report,
            onEdit,
            onDelete
        )
    }

}
