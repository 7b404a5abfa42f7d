/*
 * Four progress states for a 3D photo upload; only Error carries a message.
 */
package com.raldetro.viewmodel

/**
 * 上传3D拍照状态
 */
sealed class Upload3DPhotoState {
    object Idle : Upload3DPhotoState()
    object Loading : Upload3DPhotoState()
    object Success : Upload3DPhotoState()
    data class Error(val message: String) : Upload3DPhotoState()
}
