/*
 * Resets search to a blank query and page one, then asks the view model for the first page without
 * passing a search argument.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.MutableState
import com.raldetro.viewmodel.ForumViewModel

class ClearSearchAction(
    private val viewModel: ForumViewModel,
    private val pageSize: Int,
    private val searchQuery: MutableState<String>,
    private val currentPage: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        searchQuery.value = ""
        currentPage.value = 1
        viewModel.getPosts(page = 1, pageSize = pageSize)
    }
}
