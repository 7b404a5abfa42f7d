/*
 * Turns an item-based key function into an index-based one by passing items[index] to key; an
 * index outside the list throws.
 */
package com.raldetro.ui.screens

internal class ReportItemsKey(
                                private val key: (Any?) -> Any?,
                                private val items: List<Any?>
                            ) : (Int) -> Any? {
                                override fun invoke(index: Int): Any? {
                                    return key(items[index])
                                }
                            }
