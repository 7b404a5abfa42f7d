/*
 * Listens for double taps on one weld location and hands that item to WeldLocationTapHandler.
 * Single taps are not handled here.
 */
package com.raldetro.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.raldetro.api.WeldLocationItem

suspend fun PointerInputScope.detectWeldLocationTaps(
    weldLocation: WeldLocationItem,
    editingWeldLocation: MutableState<WeldLocationItem?>
) {
    detectTapGestures(onDoubleTap = WeldLocationTapHandler(weldLocation, editingWeldLocation))
}
