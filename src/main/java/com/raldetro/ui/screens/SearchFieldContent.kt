/*
 * Renders the single-line search field bound to searchQuery; each keystroke runs
 * SearchQueryChanged, which stores the text, resets to page one and refetches, while the trailing
 * slot shows SearchFieldTrailingIcon's clear button.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldetro.viewmodel.ForumViewModel

@Composable
fun SearchFieldContent(
    searchQuery: MutableState<String>,
    viewModel: ForumViewModel,
    pageSize: Int,
    currentPage: MutableState<Int>,
    label: @Composable () -> Unit,
    leadingIcon: @Composable () -> Unit,
    clearIcon: @Composable () -> Unit
) {
    // Every edit, including each typed character, calls getPosts for page one; nothing here delays
    // or merges those calls.
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = SearchQueryChanged(viewModel, pageSize, searchQuery, currentPage),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        label = label,
        leadingIcon = leadingIcon,
        trailingIcon = {
            SearchFieldTrailingIcon(searchQuery, viewModel, pageSize, currentPage, clearIcon)
        },
        singleLine = true,
    )
}
