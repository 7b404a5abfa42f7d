/*
 * Renders one post card and, for the last loaded post when more pages exist, launches
 * LoadMorePostsEffect to fetch the next page.
 */
package com.raldetro.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.raldetro.viewmodel.ForumPostsState
import com.raldetro.viewmodel.ForumViewModel

@Composable
fun ForumPostListItem(
    index: Int,
    state: ForumPostsState,
    navController: NavController,
    isLoadingMore: MutableState<Boolean>,
    viewModel: ForumViewModel,
    pageSize: Int,
    currentPage: MutableState<Int>,
    searchQuery: MutableState<String>
) {
    // The state must be ForumPostsState.Success; any other state makes this cast throw.
    val post = (state as ForumPostsState.Success).posts[index]
    ForumPostCard(
        post,
        NavigateToForumPostDetail(navController, post),
    )
    // Reaching the last item loads the next page, if there is one
    if (index == state.posts.size - 1 && state.hasNext && !isLoadingMore.value) {
        // Keying on the post id runs the load once per last post; an appended page brings a new
        // last id.
        LaunchedEffect(
            key1 = post.id,
            block = LoadMorePostsEffect(viewModel, state, pageSize, isLoadingMore, currentPage, searchQuery),
        )
    }
}
