/*
 * Stateless callback whose invoke does nothing.
 */
package com.raldetro.ui.screens

private object SwipeableCategoryItemNoOp : () -> Unit {
    override fun invoke() {}
}
