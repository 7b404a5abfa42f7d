/*
 * Fills a LazyListScope with one swipeable row per report in a Success state and passes both
 * dialog states to each row.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.raldetro.api.InspectionReportItem
import com.raldetro.viewmodel.InspectionReportsState

internal class ReportList(
    private val state: InspectionReportsState,
    private val showEditDialog: MutableState<InspectionReportItem?>,
    private val showDeleteDialog: MutableState<InspectionReportItem?>,
) : ((LazyListScope) -> Unit) {
    override operator fun invoke(lazyListScope: LazyListScope) {
        // Only valid for a Success state; any other state makes this cast throw
        // ClassCastException.
        val state = (this.state as InspectionReportsState.Success)
        val reports = state.reports
        // A null key keys rows by position, and every row gets the same null content type.
        lazyListScope.items(
            count = reports.size,
            key = null,
            contentType = ReportContentTypeAt(ReportContentType, reports),
            itemContent = { index -> ReportItemContent(reports, showEditDialog, showDeleteDialog)(this, index) }
        )
    }

}
