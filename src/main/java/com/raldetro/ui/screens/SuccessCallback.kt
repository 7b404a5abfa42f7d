/*
 * Wraps a plain callback as a suspend CoroutineScope lambda, ignoring the scope argument.
 */
package com.raldetro.ui.screens

import kotlinx.coroutines.CoroutineScope

internal class SuccessCallback(private val onSuccess: Function0<Unit>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.onSuccess.invoke()
    }
}
