/*
 * Four states of a 3D model creation request: Success carries the response and Error carries a
 * message.
 */
package com.raldetro.viewmodel

import com.raldetro.api.Create3DModelResponse

sealed class Create3DModelState {
    object Idle : Create3DModelState()
    object Loading : Create3DModelState()
    data class Success(val model: Create3DModelResponse) : Create3DModelState()
    data class Error(val message: String) : Create3DModelState()
}
