/*
 * Turns a content-type function that works on items into one that works on positions in a fixed
 * item list.
 */
package com.raldetro.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException before contentType is called.
        return contentType.invoke(items[index])
    }
}
