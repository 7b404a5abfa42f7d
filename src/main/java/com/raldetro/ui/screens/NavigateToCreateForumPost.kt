/*
 * Navigates to the fixed create_forum_post route when invoked, as a click handler.
 */
package com.raldetro.ui.screens

import androidx.navigation.NavController

class NavigateToCreateForumPost(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("create_forum_post")
    }
}
