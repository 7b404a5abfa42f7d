/*
 * Returns the content-type function's result for the item at an index; an out-of-range index
 * throws.
 */
package com.raldetro.ui.screens

private class ItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
