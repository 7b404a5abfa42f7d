/*
 * Key function that returns null for every item passed in.
 */
package com.raldetro.ui.screens

object WeldLocationItemNullKey : Function1<Any?, Any?> { override fun invoke(item: Any?): Any? = null }
