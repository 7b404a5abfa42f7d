/*
 * Draws one selectable test-method row inside a column: a checkbox, then the method's name and an
 * optional description. The selection is shared through selectedTestMethods, a set of method
 * codes. The checkbox's change callback adds or removes this method's code based on the isSelected
 * value passed in, not on the checked value it receives. The name is shown bold while the method
 * is selected.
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.raldetro.api.TestMethodItem

internal class TestMethodRowContent(
    private val isSelected: Boolean,
    private val method: TestMethodItem,
    private val selectedTestMethods: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
        Row(
            modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Checkbox(
                checked = isSelected,
                onCheckedChange = remember(isSelected, method) {
                    ToggleTestMethodChange(isSelected, method, selectedTestMethods)
                },
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = method.name,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                )
                // A null, empty or whitespace-only description skips both the spacer and the
                // second text.
                if (!method.description.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = method.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
