package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.raldetro.api.ApiService
import com.raldetro.api.CreateComponentRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each operation has its own state flow, starting at Idle. A call sets Loading, then exactly one
 * Success or Error. Calls are not cancelled or queued, so when requests overlap, the last to
 * finish sets the state.
 */
class EquipmentViewModel(private val apiService: ApiService) : ViewModel() {

    // photos list state
    private val _equipmentPhotosState = MutableStateFlow<EquipmentPhotosState>(EquipmentPhotosState.Idle)

    // upload photo state
    private val _uploadPhotoState = MutableStateFlow<UploadPhotoState>(UploadPhotoState.Idle)

    // components state
    private val _componentsState = MutableStateFlow<ComponentsState>(ComponentsState.Idle)
    val componentsState: StateFlow<ComponentsState> = _componentsState

    // active component state
    private val _activeComponentState = MutableStateFlow<ActiveComponentState>(ActiveComponentState.Idle)
    val activeComponentState: StateFlow<ActiveComponentState> = _activeComponentState

    // create component state
    private val _createComponentState = MutableStateFlow<CreateComponentState>(CreateComponentState.Idle)
    val createComponentState: StateFlow<CreateComponentState> = _createComponentState

    // update / delete / activate component states
    val updateComponentState: StateFlow<UpdateComponentState> = _updateComponentState
    val deleteComponentState: StateFlow<DeleteComponentState> = _deleteComponentState
    val activateComponentState: StateFlow<ActivateComponentState> = _activateComponentState

    // ==================== 设备照片操作 ====================

    fun getEquipmentPhotos(equipmentId: Int) {
        viewModelScope.launch {
            _equipmentPhotosState.value = EquipmentPhotosState.Loading

            try {
                val response = apiService.getEquipmentPhotos(equipmentId)
                // HTTP failure or an empty body gives a generic network error. A body with
                // success=false gives the server's message, falling back to a fixed one.
                // Exceptions add their message to a fixed prefix.
                if (response.isSuccessful && response.body() != null) {
                    val photosResponse = response.body()!!
                    if (photosResponse.success) {
                        // A null photo list becomes an empty Success, so the UI does not need to
                        // tell "none" from "absent".
                        _equipmentPhotosState.value = EquipmentPhotosState.Success(photosResponse.photos ?: emptyList())
                    } else {
                        _equipmentPhotosState.value = EquipmentPhotosState.Error(photosResponse.message ?: "获取照片列表失败")
                    }
                } else {
                    _equipmentPhotosState.value = EquipmentPhotosState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _equipmentPhotosState.value = EquipmentPhotosState.Error("获取照片列表失败: ${e.message}")
            }
        }
    }

    /**
     * Sets the state back to Idle so collectors do not react again to an old Success or Error.
     */
    fun resetEquipmentPhotosState() {
        _equipmentPhotosState.value = EquipmentPhotosState.Idle
    }

    fun uploadEquipmentPhoto(equipmentId: Int, file: java.io.File, name: String) {
        viewModelScope.launch {
            _uploadPhotoState.value = UploadPhotoState.Loading

            try {
                // 创建MultipartBody.Part
                val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                val body = okhttp3.MultipartBody.Part.createFormData("file", file.name, requestFile)
                // The display name goes as its own text/plain part, separate from the file part.
                val nameBody = name.toRequestBody("text/plain".toMediaTypeOrNull())

                val response = apiService.uploadEquipmentPhoto(equipmentId, nameBody, body)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        _uploadPhotoState.value = UploadPhotoState.Success
                    } else {
                        _uploadPhotoState.value = UploadPhotoState.Error(apiResponse.message ?: "上传照片失败")
                    }
                } else {
                    _uploadPhotoState.value = UploadPhotoState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _uploadPhotoState.value = UploadPhotoState.Error("上传照片失败: ${e.message}")
            }
        }
    }

    /**
     * Back to Idle after the UI has handled the upload result, so it is not shown a second time.
     */
    fun resetUploadPhotoState() {
        _uploadPhotoState.value = UploadPhotoState.Idle
    }

    // ==================== 部件管理 ====================

    fun getComponents(equipmentId: Int) {
        viewModelScope.launch {
            _componentsState.value = ComponentsState.Loading

            try {
                val response = apiService.getComponents(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    // A successful reply with a null component list is reported as an Error.
                    // getActiveComponent accepts that case instead.
                    if (apiResponse.success && apiResponse.components != null) {
                        _componentsState.value = ComponentsState.Success(apiResponse.components)
                    } else {
                        _componentsState.value = ComponentsState.Error(apiResponse.message ?: "获取部件列表失败")
                    }
                } else {
                    _componentsState.value = ComponentsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _componentsState.value = ComponentsState.Error("获取部件列表失败: ${e.message}")
            }
        }
    }

    fun getActiveComponent(equipmentId: Int) {
        viewModelScope.launch {
            _activeComponentState.value = ActiveComponentState.Loading

            try {
                // Reuses the components endpoint rather than a separate call. The active component
                // is picked out of that same list by id.
                val response = apiService.getComponents(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        val activeId = apiResponse.activeComponentId
                        // Success may carry null: no component matches activeComponentId, or the
                        // list is null. A missing active component is not treated as an error.
                        val activeComponent = apiResponse.components?.find { it.id == activeId }
                        _activeComponentState.value = ActiveComponentState.Success(activeComponent)
                    } else {
                        _activeComponentState.value = ActiveComponentState.Error(apiResponse.message ?: "获取激活部件失败")
                    }
                } else {
                    _activeComponentState.value = ActiveComponentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _activeComponentState.value = ActiveComponentState.Error("获取激活部件失败: ${e.message}")
            }
        }
    }

    fun createComponent(equipmentId: Int, code: String, name: String?, description: String?) {
        viewModelScope.launch {
            _createComponentState.value = CreateComponentState.Loading

            try {
                // name and description may be null and are sent as they are.
                val request = CreateComponentRequest(
                    component_code = code,
                    component_name = name,
                    description = description
                )
                val response = apiService.createComponent(equipmentId, request)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        _createComponentState.value = CreateComponentState.Success
                    } else {
                        _createComponentState.value = CreateComponentState.Error(apiResponse.message ?: "创建部件失败")
                    }
                } else {
                    _createComponentState.value = CreateComponentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createComponentState.value = CreateComponentState.Error("创建部件失败: ${e.message}")
            }
        }
    }
}
