/*
 * Returns null for any item, so every item gets the same null key.
 */
package com.raldetro.ui.screens

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
