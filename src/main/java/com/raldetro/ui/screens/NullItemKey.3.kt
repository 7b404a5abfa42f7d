package com.raldetro.ui.screens

object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no key is supplied.
     */
    override fun invoke(item: Any?): Any? = null
}
