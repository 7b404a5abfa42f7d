package com.raldetro.ui.screens

// Maps an item index to the key computed for the item at that index
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items; null items still reach key.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
