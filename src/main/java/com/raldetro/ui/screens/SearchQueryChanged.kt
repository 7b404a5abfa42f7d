/*
 * Handles each text change of the search field: stores the new query, restarts paging at page one
 * and fetches that page.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.viewmodel.ForumViewModel

class SearchQueryChanged(
    private val viewModel: ForumViewModel,
    private val pageSize: Int,
    private val searchQuery: MutableState<String>,
    private val currentPage: MutableState<Int>
) : (String) -> Unit {
    override fun invoke(query: String) {
        searchQuery.value = query
        currentPage.value = 1
        // Whitespace-only text is sent as a null search.
        viewModel.getPosts(
            search = if (query.isBlank()) null else query,
            page = 1,
            pageSize = pageSize
        )
    }
}
