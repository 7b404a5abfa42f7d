/*
 * Three progress states with no error case; Complete carries the Create3DModelResponse result.
 */
package com.raldetro.viewmodel

import com.raldetro.api.Create3DModelResponse

sealed class ModelProgressState {
    object Idle : ModelProgressState()
    object Processing : ModelProgressState()
    data class Complete(val model: Create3DModelResponse) : ModelProgressState()
}
