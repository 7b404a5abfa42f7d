/*
 * Supplies the search field's trailing clear button, built from the caller's clearIcon content.
 */
package com.raldetro.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.raldetro.viewmodel.ForumViewModel

@Composable
fun SearchFieldTrailingIcon(
    searchQuery: MutableState<String>,
    viewModel: ForumViewModel,
    pageSize: Int,
    currentPage: MutableState<Int>,
    clearIcon: @Composable () -> Unit
) {
    // The clear button is only shown while a query is entered
    if (searchQuery.value.isNotBlank()) {
        // Clicking runs ClearSearchAction; the emptied query then hides this button on the next
        // recomposition.
        IconButton(
            onClick = ClearSearchAction(viewModel, pageSize, searchQuery, currentPage),
            content = clearIcon
        )
    }
}
