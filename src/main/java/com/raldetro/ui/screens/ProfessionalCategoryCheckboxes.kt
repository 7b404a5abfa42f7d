/*
 * Draws a scrollable column with one checkbox row per loaded professional category, allowing
 * several to be picked. Each box's checked state is read from the shared selectedIds set, and a
 * toggle writes a new set back through ToggleProfessionalCategory, which recomposes every reader
 * of that state. The state passed in must be ProfessionalCategoriesState.Success, because the list
 * is taken by casting to it.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldetro.viewmodel.ProfessionalCategoriesState

/**
 * Lista de categorias profissionais com Checkbox e nome para seleção múltipla no diálogo.
 */
internal class ProfessionalCategoryCheckboxes(
    private val state: ProfessionalCategoriesState,
    private val selectedIds: MutableState<Set<Int>>
) {
    @Composable
    operator fun invoke() {
        // verticalScroll keeps a long category list scrollable, and rememberScrollState keeps the
        // scroll position across recompositions.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            (state as ProfessionalCategoriesState.Success).categories.forEach { category ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Membership in selectedIds decides the box. For example, with selectedIds {2,
                    // 5}, category 5 shows as checked and category 3 as unchecked.
                    val checked = selectedIds.value.contains(category.id)
                    // Keying remember on category keeps one toggle handler per category and
                    // rebuilds it only when that category object changes.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = remember(category) { ToggleProfessionalCategory(category, selectedIds) }
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = category.name,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
    }
}
