/*
 * Stateless callback that does nothing when invoked; one shared instance.
 */
package com.raldetro.ui.screens

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
