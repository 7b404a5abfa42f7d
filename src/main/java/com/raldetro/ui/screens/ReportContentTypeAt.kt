/*
 * Turns a per-report content-type function into an index-based one for lazy list items, looking up
 * reports[index].
 */
package com.raldetro.ui.screens

import com.raldetro.api.InspectionReportItem

internal class ReportContentTypeAt(
    private val contentType: (InspectionReportItem) -> Any?,
    private val reports: List<InspectionReportItem>,
) : ((Int) -> Any?) {
    override operator fun invoke(index: Int): Any? {
        return contentType(reports.get(index))
    }

}
