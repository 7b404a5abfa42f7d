/*
 * Wraps FeedViewModel.getFeedDetail for one fixed feed id as a no-argument callback.
 */
package com.raldetro.ui.screens

import com.raldetro.viewmodel.FeedViewModel

internal class LoadFeedDetailAction(
    private val viewModel: FeedViewModel,
    private val feedId: Int,
) : () -> Unit {
    override fun invoke() {
        viewModel.getFeedDetail(feedId)
    }
}
