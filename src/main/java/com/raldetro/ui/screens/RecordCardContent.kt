/*
 * Renders one nondestructive test record as a vertical stack inside a card. It shows a header row
 * with the method name and test date, then optional lines for the report title, result,
 * description and creator. A caller builds one instance per record and invokes it with the card's
 * column scope. All layout happens in invoke, and the instance holds nothing but the record.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.raldetro.api.NondestructiveTestRecordItem

/**
 * Card content for one test record, invoked with the card's ColumnScope; the receiver scope is
 * ignored.
 */
internal class RecordCardContent(
    private val record: NondestructiveTestRecordItem,
) {
    /**
     * The cardScope parameter is never read, so the content lays itself out in its own Column
     * whatever receiver the card supplies.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        // The 16dp padding on every side gives the stack its inset from the card edges, and Top
        // arrangement keeps the lines packed from the top.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // SpaceBetween places the method name at the start of the full-width row and the date
            // at the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = record.testMethodDisplay,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = record.testDate,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The title line appears whenever the title is non-null, even if it is blank. Each
            // optional line is preceded by its own 4dp spacer, so gaps appear only above lines
            // that actually render.
            if (record.inspectionReportTitle != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "检验报告: ${record.inspectionReportTitle}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The result and description lines are skipped when blank as well as when null, so an
            // empty result string renders nothing.
            if (!record.result.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "检验结果: ${record.result}",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (!record.description.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = record.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The creator line follows the same non-null-only rule as the report title, so a blank
            // name still shows its label.
            if (record.createdByName != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "创建人: ${record.createdByName}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
