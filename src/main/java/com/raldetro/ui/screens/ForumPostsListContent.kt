/*
 * Fills a lazy list from a successful posts state: one ForumPostListItem per post, each sharing
 * the same paging and search state, then one extra trailing item showing loadingMoreIndicator
 * while isLoadingMore is set.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.raldetro.viewmodel.ForumPostsState
import com.raldetro.viewmodel.ForumViewModel

class ForumPostsListContent(
    private val state: ForumPostsState,
    private val navController: NavController,
    private val isLoadingMore: MutableState<Boolean>,
    private val viewModel: ForumViewModel,
    private val pageSize: Int,
    private val currentPage: MutableState<Int>,
    private val searchQuery: MutableState<String>,
    private val loadingMoreIndicator: @Composable LazyItemScope.() -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Casting to Success throws for other states; with 20 posts this emits indices 0 to 19,
        // and only index 19 may start paging.
        listScope.items(
            count = (state as ForumPostsState.Success).posts.size,
        ) { index ->
            ForumPostListItem(
                index,
                state,
                navController,
                isLoadingMore,
                viewModel,
                pageSize,
                currentPage,
                searchQuery,
            )
        }
        // While a load runs, the indicator adds a 21st item after those 20.
        if (isLoadingMore.value) {
            listScope.item(
                content = loadingMoreIndicator,
            )
        }
    }
}
