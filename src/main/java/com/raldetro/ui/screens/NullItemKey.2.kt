package com.raldetro.ui.screens

// Default per-item function for list items; always returns null
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its type or value.
     */
    override fun invoke(it: Any?): Nothing? = null
}
