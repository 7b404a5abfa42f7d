package com.raldetro.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

class PhotoUploadCallback(
    private val uris: List<Uri>,
    private val uploadedCount: MutableState<Int>,
    private val uploadingPhotos: MutableState<List<Uri>>
) : (Boolean) -> Unit {
    /**
     * Counts every finished upload, failed or not, so the pending list still clears when some
     * photos fail.
     */
    override fun invoke(success: Boolean) {
        uploadedCount.value = uploadedCount.value + 1
        // Once every picked photo has reported back, clear the pending list and reset the counter.
        if (uploadedCount.value >= uris.size) {
            uploadingPhotos.value = emptyList()
            uploadedCount.value = 0
        }
    }
}
