package com.raldetro.ui.screens

import com.raldetro.api.InspectionReportItem

// Default content type: every report shares the same (null) content type.
internal object ReportContentType : (InspectionReportItem) -> Nothing? {
    /**
     * Returning null for every report puts all rows in one shared reuse pool.
     */
    override operator fun invoke(report: InspectionReportItem): Nothing? {
        return null
    }

}
