package com.raldetro.ui.screens

import com.raldetro.viewmodel.ForumViewModel

/**
 * Retry handler for a failed load.
 */
class RetryPostsLoad(
    private val viewModel: ForumViewModel
) : () -> Unit {
    override fun invoke() {
        // Called with no arguments, so the getPosts defaults apply rather than the current query
        // or page.
        viewModel.getPosts()
    }
}
