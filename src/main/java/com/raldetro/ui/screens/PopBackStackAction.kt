/*
 * A click handler that pops the NavController back stack once each time it is called.
 */
package com.raldetro.ui.screens

import androidx.navigation.NavController

/**
 * 动作类: 调用 navController.popBackStack() 返回上一页
 */
internal class PopBackStackAction(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
