/*
 * Tracks fetching equipment photos, and because the type is sealed, a when over its four cases
 * needs no else branch.
 */
package com.raldetro.viewmodel

import com.raldetro.api.EquipmentPhotoItem

/**
 * 器材照片列表状态
 */
sealed class EquipmentPhotosState {
    object Idle : EquipmentPhotosState()
    object Loading : EquipmentPhotosState()
    data class Success(val photos: List<EquipmentPhotoItem>) : EquipmentPhotosState()
    data class Error(val message: String) : EquipmentPhotosState()
}
