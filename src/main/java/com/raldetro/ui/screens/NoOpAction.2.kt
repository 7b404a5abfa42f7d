package com.raldetro.ui.screens

/** Ação vazia. */
internal object NoOpAction : () -> Unit {
    /**
     * A shared singleton, so callers needing an empty handler allocate nothing.
     */
    override fun invoke() {}
}
