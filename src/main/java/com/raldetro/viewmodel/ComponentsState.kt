/*
 * Outcomes of loading a component list: Idle, Loading, then Success with ComponentItem entries or
 * Error with a message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.ComponentItem

// 构件列表状态
sealed class ComponentsState {
    object Idle : ComponentsState()
    object Loading : ComponentsState()
    data class Success(val components: List<ComponentItem>) : ComponentsState()
    data class Error(val message: String) : ComponentsState()
}
