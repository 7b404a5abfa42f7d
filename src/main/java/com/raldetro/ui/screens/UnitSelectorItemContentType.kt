/*
 * Adapts a per-unit content-type lambda into a lookup by position, reading items at the given
 * index first.
 */
package com.raldetro.ui.screens

import com.raldetro.models.Unit

    class UnitSelectorItemContentType(
        private val contentType: (Unit) -> Any?,
        private val items: List<Unit>
    ) : Function1<Int, Any?> {
        override fun invoke(index: Int): Any? {
            return contentType(items[index])
        }
    }
