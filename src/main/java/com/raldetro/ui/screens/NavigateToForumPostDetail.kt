/*
 * Click handler that navigates to the forum_post_detail route with the captured post's id appended
 * as a path segment.
 */
package com.raldetro.ui.screens

import androidx.navigation.NavController
import com.raldetro.api.ForumPostItem

class NavigateToForumPostDetail(
    private val navController: NavController,
    private val post: ForumPostItem
) : () -> Unit {
    override fun invoke() {
        navController.navigate("forum_post_detail/${post.id}")
    }
}
