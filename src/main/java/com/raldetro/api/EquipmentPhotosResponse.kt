/*
 * Wraps a photo-list reply; photos defaults to null rather than to an empty list.
 */
package com.raldetro.api

data class EquipmentPhotosResponse(
    val success: Boolean,
    val message: String? = null,
    val photos: List<EquipmentPhotoItem>? = null
)
