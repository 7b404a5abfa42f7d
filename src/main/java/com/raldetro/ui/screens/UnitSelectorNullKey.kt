/*
 * Ignores its argument and always returns null, for any input.
 */
package com.raldetro.ui.screens

    object UnitSelectorNullKey : Function1<Any?, Nothing?> {
        override fun invoke(item: Any?): Nothing? {
            return null
        }
    }
