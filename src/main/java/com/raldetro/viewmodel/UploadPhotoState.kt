/*
 * Four progress states for a photo upload; Idle, Loading and Success carry no data.
 */
package com.raldetro.viewmodel

/**
 * 上传拍照状态
 */
sealed class UploadPhotoState {
    object Idle : UploadPhotoState()
    object Loading : UploadPhotoState()
    object Success : UploadPhotoState()
    data class Error(val message: String) : UploadPhotoState()
}
