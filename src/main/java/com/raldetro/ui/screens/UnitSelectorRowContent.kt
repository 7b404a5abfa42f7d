/*
 * Returns a ColumnScope content lambda for one unit instead of composing it directly, so a caller
 * can pass it to a slot that expects that receiver. Inside, one padded row holds an icon, a
 * weighted text column and an optional check mark. Each style choice that depends on selection
 * compares unit.id with currentUnitId on its own, so only the unit whose id matches is drawn bold,
 * tinted onPrimaryContainer and checked. The return type spells out kotlin.Unit because Unit here
 * names the imported model class.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.raldetro.models.Unit

/**
 * Card content for one entry of UnitSelectorDialog: unit icon, name, optional code,
 * and a check mark when the unit is the currently selected one.
 */
    internal fun UnitSelectorRowContent(
        unit: Unit,
        currentUnitId: Int
    ): @Composable ColumnScope.() -> kotlin.Unit = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is decorative, so its contentDescription is null. Its tint switches
                    // to onPrimaryContainer for the selected unit and stays primary for every
                    // other unit.
                    Icon(
                        imageVector = Icons.Default.PrecisionManufacturing,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = if (unit.id == currentUnitId) {
                            MaterialTheme.colorScheme.onPrimaryContainer
                        } else {
                            MaterialTheme.colorScheme.primary
                        }
                    )

                    Spacer(modifier = Modifier.width(12.dp))

                    // weight(1f) makes this column take all the width left after the icon and
                    // spacer, which pushes the check mark to the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = unit.name,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = if (unit.id == currentUnitId) {
                                FontWeight.Bold
                            } else {
                                FontWeight.Normal
                            },
                            color = if (unit.id == currentUnitId) {
                                MaterialTheme.colorScheme.onPrimaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            }
                        )

                        // A null, empty or whitespace-only code skips both the spacer and the code
                        // line, so the entry shows only the name.
                        if (!unit.code.isNullOrBlank()) {
                            Spacer(modifier = Modifier.height(4.dp))
                            // The code is shown after a fixed label, and its color follows the
                            // same selected or unselected rule as the name.
                            Text(
                                text = "编号: ${unit.code}",
                                style = MaterialTheme.typography.bodySmall,
                                color = if (unit.id == currentUnitId) {
                                    MaterialTheme.colorScheme.onPrimaryContainer
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                }
                            )
                        }
                    }

                    // Only the matching unit gets this check icon. Unlike the leading icon, it has
                    // a contentDescription, so accessibility services can announce the selection.
                    if (unit.id == currentUnitId) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = "当前选中",
                            tint = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                }
    }
