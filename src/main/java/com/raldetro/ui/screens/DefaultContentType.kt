/*
 * Function object that returns null as the content type for any item, whatever its value.
 */
package com.raldetro.ui.screens

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
