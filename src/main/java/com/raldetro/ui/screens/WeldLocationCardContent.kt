/*
 * Draws one weld location as a card row. The left side holds the bold name, with the description
 * and the latest test date stacked under it when present. The right side holds a check icon when
 * the item is selected, and a button that navigates to that location's history route. Because it
 * extends ColumnScope, it must be called inside a Column. It reads only the passed item and
 * selection flag, and its only side effect is the navigation call.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.raldetro.api.NDTWeldLocationItem

// Content of a weld location card
@Composable
internal fun ColumnScope.WeldLocationCardContent(
    weldLocation: NDTWeldLocationItem,
    isSelected: Boolean,
    navController: NavController
) {
    // SpaceBetween pushes the text column to the start and the action row to the end of the
    // full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column all the width left after the action row is measured, so
        // long text wraps instead of pushing the icons off the card.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = weldLocation.displayName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            
            // 部位描述
            if (!weldLocation.description.isNullOrBlank()) {
                // The spacer sits inside the check, so no gap is added when the description is
                // null or blank.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = weldLocation.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            
            // 显示最近检验日期（如果有）
            if (!weldLocation.latestTestDate.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                // The date string is shown exactly as stored, with no parsing or formatting.
                Text(
                    text = "最近检验: ${weldLocation.latestTestDate}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        
        // 操作按钮
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 选中标记
            if (isSelected) {
                // When not selected, the icon is omitted and the arrow button alone stays at the
                // end of the row.
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "已选择",
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            
            // The route must match the history destination's pattern, with the id as the last path
            // segment.
            IconButton(
                onClick = {
                    navController.navigate("ndt_weld_location_history/${weldLocation.id}")
                }
            ) {
                // For example, tapping an item whose id is 42 navigates to
                // ndt_weld_location_history/42.
                Icon(
                    imageVector = Icons.Default.ArrowForward,
                    contentDescription = "进入",
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
