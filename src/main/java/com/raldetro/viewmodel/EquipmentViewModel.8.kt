package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.api.CreateWeldLocationRequest
import com.raldetro.api.UpdateWeldLocationRequest
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class EquipmentViewModel : ViewModel() {
    private val apiService = RetrofitClient.getInstance().apiService

    // 创建焊口标记状态
    private val _createWeldLocationState = MutableStateFlow<CreateWeldLocationState>(CreateWeldLocationState.Idle)

    // 更新焊口标记状态
    private val _updateWeldLocationState = MutableStateFlow<UpdateWeldLocationState>(UpdateWeldLocationState.Idle)

    // 删除焊口标记状态
    private val _deleteWeldLocationState = MutableStateFlow<DeleteWeldLocationState>(DeleteWeldLocationState.Idle)

    // 上传3D照片状态
    private val _upload3DPhotoState = MutableStateFlow<Upload3DPhotoState>(Upload3DPhotoState.Idle)
    
    // 上传3D照片成功回调
    private val _upload3DPhotoSuccessCallback = mutableListOf<() -> Unit>()
    val upload3DPhotoState: StateFlow<Upload3DPhotoState> = _upload3DPhotoState

    val create3DModelState: StateFlow<Create3DModelState> = _create3DModelState

    val current3DModelState: StateFlow<Current3DModelState> = _current3DModelState

    val modelProgressState: StateFlow<ModelProgressState> = _modelProgressState

    /**
     * 创建焊口标记
     */
    fun createWeldLocation(
        photoId: Int,
        weldNumber: String,
        xCoordinate: Float,
        yCoordinate: Float,
        componentId: Int? = null
    ) {
        viewModelScope.launch {
            _createWeldLocationState.value = CreateWeldLocationState.Loading
            try {
                val request = CreateWeldLocationRequest(weldNumber, xCoordinate, yCoordinate, componentId)
                val response = apiService.createWeldLocation(photoId, request)
                // body() was checked non-null just above, so the !! on the next line cannot throw
                // here.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success) {
                        _createWeldLocationState.value = CreateWeldLocationState.Success
                    } else {
                        _createWeldLocationState.value = CreateWeldLocationState.Error(
                            body.message ?: "创建焊口标记失败"
                        )
                    }
                } else {
                    _createWeldLocationState.value = CreateWeldLocationState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Any exception, including a failed request or a parse error, ends in Error with
                // the exception message appended.
                _createWeldLocationState.value = CreateWeldLocationState.Error("创建焊口标记失败: ${e.message}")
            }
        }
    }

    /**
     * 更新焊口标记
     */
    fun updateWeldLocation(
        weldLocationId: Int,
        weldNumber: String?,
        xCoordinate: Float?,
        yCoordinate: Float?,
        componentId: Int?
    ) {
        viewModelScope.launch {
            _updateWeldLocationState.value = UpdateWeldLocationState.Loading
            try {
                // Null arguments are passed into the request unchanged.
                val request = UpdateWeldLocationRequest(weldNumber, xCoordinate, yCoordinate, componentId)
                val response = apiService.updateWeldLocation(weldLocationId, request)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success) {
                        _updateWeldLocationState.value = UpdateWeldLocationState.Success
                    } else {
                        _updateWeldLocationState.value = UpdateWeldLocationState.Error(
                            body.message ?: "更新焊口标记失败"
                        )
                    }
                } else {
                    _updateWeldLocationState.value = UpdateWeldLocationState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _updateWeldLocationState.value = UpdateWeldLocationState.Error("更新焊口标记失败: ${e.message}")
            }
        }
    }

    /**
     * 删除焊口标记
     */
    fun deleteWeldLocation(weldLocationId: Int) {
        viewModelScope.launch {
            _deleteWeldLocationState.value = DeleteWeldLocationState.Loading
            try {
                val response = apiService.deleteWeldLocation(weldLocationId)
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success) {
                        _deleteWeldLocationState.value = DeleteWeldLocationState.Success
                    } else {
                        _deleteWeldLocationState.value = DeleteWeldLocationState.Error(
                            body.message ?: "删除焊口标记失败"
                        )
                    }
                } else {
                    _deleteWeldLocationState.value = DeleteWeldLocationState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _deleteWeldLocationState.value = DeleteWeldLocationState.Error("删除焊口标记失败: ${e.message}")
            }
        }
    }

    /**
     * 重置创建焊口标记状态
     */
    fun resetCreateWeldLocationState() {
        // StateFlow replays its current value to each new collector. Resetting to Idle keeps a
        // finished Success or Error from being handled again.
        _createWeldLocationState.value = CreateWeldLocationState.Idle
    }

    /**
     * 重置更新焊口标记状态
     */
    fun resetUpdateWeldLocationState() {
        _updateWeldLocationState.value = UpdateWeldLocationState.Idle
    }

    /**
     * 重置删除焊口标记状态
     */
    fun resetDeleteWeldLocationState() {
        _deleteWeldLocationState.value = DeleteWeldLocationState.Idle
    }

    /**
     * 上传3D照片
     */
    fun upload3DPhoto(equipmentId: Int, file: File, onSuccess: (() -> Unit)? = null) {
        // The callback is queued before the request starts. Every queued callback, including ones
        // left from uploads that failed, runs on the next successful upload, whichever call it
        // belongs to.
        if (onSuccess != null) {
            _upload3DPhotoSuccessCallback.add(onSuccess)
        }
        // viewModelScope runs on the main dispatcher, so the callback list is only touched from
        // one thread.
        viewModelScope.launch {
            // Loading is set before each attempt. Because StateFlow skips a value equal to the
            // current one, this makes a repeated Error with the same message reach collectors
            // again.
            _upload3DPhotoState.value = Upload3DPhotoState.Loading
            try {
                val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
                val response = apiService.upload3DPhoto(equipmentId, body)
                // Failures come in two kinds. A non-2xx status or an empty body gives a fixed
                // network message. A 2xx body with success false gives the server message, or a
                // default if it is null.
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        _upload3DPhotoState.value = Upload3DPhotoState.Success
                        // 调用所有成功回调
                        _upload3DPhotoSuccessCallback.forEach { it() }
                        // The list is cleared only after all callbacks have run, so each callback
                        // runs at most once. On failure the list is left as it is.
                        _upload3DPhotoSuccessCallback.clear()
                    } else {
                        _upload3DPhotoState.value = Upload3DPhotoState.Error(apiResponse.message ?: "上传3D照片失败")
                    }
                } else {
                    _upload3DPhotoState.value = Upload3DPhotoState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _upload3DPhotoState.value = Upload3DPhotoState.Error("上传3D照片失败: ${e.message}")
            }
        }
    }

    /**
     * 重置上传3D照片状态
     */
    fun resetUpload3DPhotoState() {
        // Resetting does not touch the callback queue.
        _upload3DPhotoState.value = Upload3DPhotoState.Idle
    }
}

// 3D照片上传状态
sealed class Upload3DPhotoState {
    object Idle : Upload3DPhotoState()
    object Loading : Upload3DPhotoState()
    object Success : Upload3DPhotoState()
    /**
     * Error is a data class, so two Errors with the same message are equal, and StateFlow will not
     * emit the second one unless another state came between them.
     */
    data class Error(val message: String) : Upload3DPhotoState()
}

// 创建焊口标记状态
sealed class CreateWeldLocationState {
    object Idle : CreateWeldLocationState()
    object Loading : CreateWeldLocationState()
    object Success : CreateWeldLocationState()
    data class Error(val message: String) : CreateWeldLocationState()
}

// 更新焊口标记状态
sealed class UpdateWeldLocationState {
    object Idle : UpdateWeldLocationState()
    object Loading : UpdateWeldLocationState()
    object Success : UpdateWeldLocationState()
    data class Error(val message: String) : UpdateWeldLocationState()
}

// 删除焊口标记状态
sealed class DeleteWeldLocationState {
    object Idle : DeleteWeldLocationState()
    object Loading : DeleteWeldLocationState()
    object Success : DeleteWeldLocationState()
    data class Error(val message: String) : DeleteWeldLocationState()
}
