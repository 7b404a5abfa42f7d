/*
 * Renders the title and description inputs of the cycle-plan card inside a padded, full-width
 * column. Each field shows the value of the MutableState it was given and writes every edit
 * straight back into it, so any other holder of the same state sees the new text.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Title and description fields of the cycle-plan card. */
internal class CyclePlanFieldsColumn(
    private val planTitle: MutableState<String>,
    private val planDescription: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OutlinedTextField(
            value = planTitle.value,
            onValueChange = remember { { value: String -> planTitle.value = value } },
            label = { Text("模板名称") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        
        // Unlike the single-line title field, the description may wrap onto up to three lines.
        OutlinedTextField(
            value = planDescription.value,
            onValueChange = remember { { value: String -> planDescription.value = value } },
            label = { Text("序列描述") },
            modifier = Modifier.fillMaxWidth(),
            maxLines = 3
        )
    }
    }
}
