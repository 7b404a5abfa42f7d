/*
 * Returns the key function's result for the item at an index; an out-of-range index throws.
 */
package com.raldetro.ui.screens

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
