/*
 * Holds the state of the current 3D model as idle, loading, success carrying the response, not
 * found, or an error message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.Create3DModelResponse

sealed class Current3DModelState {
    object Idle : Current3DModelState()
    object Loading : Current3DModelState()
    data class Success(val model: Create3DModelResponse) : Current3DModelState()
    object NotFound : Current3DModelState()
    data class Error(val message: String) : Current3DModelState()
}
