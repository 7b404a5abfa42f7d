package com.raldetro.ui.screens

import com.raldetro.viewmodel.ForumViewModel

/**
 * Retry handler for a failed load.
 */
class RetryPostsLoad(
    private val viewModel: ForumViewModel,
    private val searchQuery: String
) : () -> Unit {
    override fun invoke() {
        // Loads the first page again for the current query (blank sent as null), as the list
        // starts over from it.
        viewModel.getPosts(search = searchQuery.ifBlank { null })
    }
}
