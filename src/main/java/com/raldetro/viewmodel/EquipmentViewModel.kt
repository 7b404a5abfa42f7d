package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.database.AppDatabase
import com.raldetro.models.Equipment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Every operation gets its own StateFlow, so screens watch one flow per action and requests for
 * different operations never overwrite each other's state. database defaults to null, so the class
 * can be built with only an ApiService.
 */
class EquipmentViewModel(
    private val apiService: ApiService,
    private val database: AppDatabase? = null
) : ViewModel() {
    // 设备树状态
    private val _equipmentTreeState = MutableStateFlow<EquipmentTreeState>(EquipmentTreeState.Idle)
    /**
     * The mutable flow stays private and asStateFlow hands out a read-only view, so only this
     * class can move a state. Every pair below follows the same pattern and starts at Idle.
     */
    val equipmentTreeState: StateFlow<EquipmentTreeState> = _equipmentTreeState.asStateFlow()
    
    // 子设备列表状态
    private val _equipmentChildrenState = MutableStateFlow<EquipmentChildrenState>(EquipmentChildrenState.Idle)
    val equipmentChildrenState: StateFlow<EquipmentChildrenState> = _equipmentChildrenState.asStateFlow()
    
    // 创建设备状态
    private val _createEquipmentState = MutableStateFlow<CreateEquipmentState>(CreateEquipmentState.Idle)
    val createEquipmentState: StateFlow<CreateEquipmentState> = _createEquipmentState.asStateFlow()
    
    // 设备类别列表状态
    private val _equipmentCategoriesState = MutableStateFlow<EquipmentCategoriesState>(EquipmentCategoriesState.Idle)
    val equipmentCategoriesState: StateFlow<EquipmentCategoriesState> = _equipmentCategoriesState.asStateFlow()

    // 更新设备状态
    private val _updateEquipmentState = MutableStateFlow<UpdateEquipmentState>(UpdateEquipmentState.Idle)
    val updateEquipmentState: StateFlow<UpdateEquipmentState> = _updateEquipmentState.asStateFlow()

    // 删除设备状态
    private val _deleteEquipmentState = MutableStateFlow<DeleteEquipmentState>(DeleteEquipmentState.Idle)
    val deleteEquipmentState: StateFlow<DeleteEquipmentState> = _deleteEquipmentState.asStateFlow()

    // 创建设备类型状态
    private val _createCategoryState = MutableStateFlow<CreateCategoryState>(CreateCategoryState.Idle)
    val createCategoryState: StateFlow<CreateCategoryState> = _createCategoryState.asStateFlow()

    // 更新设备类型状态
    private val _updateCategoryState = MutableStateFlow<UpdateCategoryState>(UpdateCategoryState.Idle)
    val updateCategoryState: StateFlow<UpdateCategoryState> = _updateCategoryState.asStateFlow()

    // 删除设备类型状态
    private val _deleteCategoryState = MutableStateFlow<DeleteCategoryState>(DeleteCategoryState.Idle)
    val deleteCategoryState: StateFlow<DeleteCategoryState> = _deleteCategoryState.asStateFlow()

    // 设备规格列表状态
    private val _equipmentSpecsState = MutableStateFlow<EquipmentSpecsState>(EquipmentSpecsState.Idle)
    val equipmentSpecsState: StateFlow<EquipmentSpecsState> = _equipmentSpecsState.asStateFlow()
    
    // 创建规格状态
    private val _createSpecState = MutableStateFlow<CreateSpecState>(CreateSpecState.Idle)
    val createSpecState: StateFlow<CreateSpecState> = _createSpecState.asStateFlow()
    
    // 更新规格状态
    private val _updateSpecState = MutableStateFlow<UpdateSpecState>(UpdateSpecState.Idle)
    val updateSpecState: StateFlow<UpdateSpecState> = _updateSpecState.asStateFlow()
    
    // 删除规格状态
    private val _deleteSpecState = MutableStateFlow<DeleteSpecState>(DeleteSpecState.Idle)
    val deleteSpecState: StateFlow<DeleteSpecState> = _deleteSpecState.asStateFlow()
    
    // 设备规格值状态
    private val _equipmentSpecValuesState = MutableStateFlow<EquipmentSpecValuesState>(EquipmentSpecValuesState.Idle)
    val equipmentSpecValuesState: StateFlow<EquipmentSpecValuesState> = _equipmentSpecValuesState.asStateFlow()
    
    // 保存规格值状态
    private val _saveSpecValuesState = MutableStateFlow<SaveSpecValuesState>(SaveSpecValuesState.Idle)
    val saveSpecValuesState: StateFlow<SaveSpecValuesState> = _saveSpecValuesState.asStateFlow()
    
    // 获取类别下所有设备规格值状态
    private val _categoryEquipmentSpecValuesState = MutableStateFlow<CategoryEquipmentSpecValuesState>(CategoryEquipmentSpecValuesState.Idle)
    val categoryEquipmentSpecValuesState: StateFlow<CategoryEquipmentSpecValuesState> = _categoryEquipmentSpecValuesState.asStateFlow()
    
    // 设备照片列表状态
    private val _equipmentPhotosState = MutableStateFlow<EquipmentPhotosState>(EquipmentPhotosState.Idle)
    val equipmentPhotosState: StateFlow<EquipmentPhotosState> = _equipmentPhotosState.asStateFlow()
    
    // 上传照片状态
    private val _uploadPhotoState = MutableStateFlow<UploadPhotoState>(UploadPhotoState.Idle)
    val uploadPhotoState: StateFlow<UploadPhotoState> = _uploadPhotoState.asStateFlow()
    
    // 组件列表状态
    private val _componentsState = MutableStateFlow<ComponentsState>(ComponentsState.Idle)
    val componentsState: StateFlow<ComponentsState> = _componentsState.asStateFlow()
    
    // 激活/失效组件状态
    private val _activeComponentState = MutableStateFlow<ActiveComponentState>(ActiveComponentState.Idle)
    val activeComponentState: StateFlow<ActiveComponentState> = _activeComponentState.asStateFlow()
    
    // 组件创建状态
    private val _createComponentState = MutableStateFlow<CreateComponentState>(CreateComponentState.Idle)
    val createComponentState: StateFlow<CreateComponentState> = _createComponentState.asStateFlow()
    
    // 组件更新状态
    private val _updateComponentState = MutableStateFlow<UpdateComponentState>(UpdateComponentState.Idle)
    val updateComponentState: StateFlow<UpdateComponentState> = _updateComponentState.asStateFlow()
    
    // 组件删除状态
    private val _deleteComponentState = MutableStateFlow<DeleteComponentState>(DeleteComponentState.Idle)
    val deleteComponentState: StateFlow<DeleteComponentState> = _deleteComponentState.asStateFlow()
    
    // 激活组件状态
    private val _activateComponentState = MutableStateFlow<ActivateComponentState>(ActivateComponentState.Idle)
    val activateComponentState: StateFlow<ActivateComponentState> = _activateComponentState.asStateFlow()
    
    // 焊点位置列表状态
    private val _weldLocationsState = MutableStateFlow<WeldLocationsState>(WeldLocationsState.Idle)
    val weldLocationsState: StateFlow<WeldLocationsState> = _weldLocationsState.asStateFlow()
    
    // 创建焊点位置状态
    private val _createWeldLocationState = MutableStateFlow<CreateWeldLocationState>(CreateWeldLocationState.Idle)
    val createWeldLocationState: StateFlow<CreateWeldLocationState> = _createWeldLocationState.asStateFlow()
    
    // 更新焊点位置状态
    private val _updateWeldLocationState = MutableStateFlow<UpdateWeldLocationState>(UpdateWeldLocationState.Idle)
    val updateWeldLocationState: StateFlow<UpdateWeldLocationState> = _updateWeldLocationState.asStateFlow()
    
    // 删除焊点位置状态
    private val _deleteWeldLocationState = MutableStateFlow<DeleteWeldLocationState>(DeleteWeldLocationState.Idle)
    val deleteWeldLocationState: StateFlow<DeleteWeldLocationState> = _deleteWeldLocationState.asStateFlow()
    
    // 3D模型照片上传状态
    private val _upload3DPhotoState = MutableStateFlow<Upload3DPhotoState>(Upload3DPhotoState.Idle)
    val upload3DPhotoState: StateFlow<Upload3DPhotoState> = _upload3DPhotoState.asStateFlow()
    
    // 上传3D模型照片成功回调
    private val _upload3DPhotoSuccessCallback = mutableListOf<() -> Unit>()
    
    // 3D模型创建状态
    private val _create3DModelState = MutableStateFlow<Create3DModelState>(Create3DModelState.Idle)
    val create3DModelState: StateFlow<Create3DModelState> = _create3DModelState.asStateFlow()
    
    // 当前3D模型状态
    private val _current3DModelState = MutableStateFlow<Current3DModelState>(Current3DModelState.Idle)
    val current3DModelState: StateFlow<Current3DModelState> = _current3DModelState.asStateFlow()
    
    // 3D模型进度状态
    private val _modelProgressState = MutableStateFlow<ModelProgressState>(ModelProgressState.Idle)
    val modelProgressState: StateFlow<ModelProgressState> = _modelProgressState.asStateFlow()
    
    // 删除3D模型状态
    private val _delete3DModelState = MutableStateFlow<Delete3DModelState>(Delete3DModelState.Idle)
    val delete3DModelState: StateFlow<Delete3DModelState> = _delete3DModelState.asStateFlow()

    
    /**
     * Each call launches a new coroutine in viewModelScope, and nothing cancels an earlier one. If
     * calls overlap, whichever response arrives last sets the final state. All of them are
     * cancelled when the ViewModel is cleared.
     */
    fun getEquipmentTree() {
        viewModelScope.launch {
            // Loading is set before the request so observers can show progress. It is also what
            // replaces an earlier Success or Error while the tree reloads.
            _equipmentTreeState.value = EquipmentTreeState.Loading
            try {
                val response = apiService.getEquipmentTree()
                // body() is checked for null before the !! on the next line, so that assertion
                // cannot throw. A non-2xx status and a 2xx with an empty body both end in the same
                // generic "网络请求失败" error, and any error text from the server body is not read.
                if (response.isSuccessful && response.body() != null) {
                    val treeResponse = response.body()!!
                    // An HTTP success can still carry success = false. In that case the server's
                    // message is shown, with a local fallback when message is null.
                    if (treeResponse.success) {
                        // A null equipments list becomes an empty list, so Success always carries
                        // a non-null list. An empty tree therefore shows as Success with no items,
                        // not as Error.
                        _equipmentTreeState.value = EquipmentTreeState.Success(
                            treeResponse.equipments ?: emptyList()
                        )
                    } else {
                        _equipmentTreeState.value = EquipmentTreeState.Error(
                            treeResponse.message ?: "获取设备树失败"
                        )
                    }
                } else {
                    _equipmentTreeState.value = EquipmentTreeState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Any exception from the call or from parsing the response lands here and becomes
                // Error. Exceptions with a null message fall back to the fixed text, so
                // Error.message is never null.
                _equipmentTreeState.value = EquipmentTreeState.Error(e.message ?: "获取设备树失败")
            }
        }
    }
    
    // 获取指定设备的子设备列表
    fun getEquipmentChildren(equipmentId: Int) {
        // Same flow as getEquipmentTree, scoped to one parent. Overlapping calls for different ids
        // share this one state, so the last response to finish wins even if it belongs to an older
        // id.
        viewModelScope.launch {
            _equipmentChildrenState.value = EquipmentChildrenState.Loading
            try {
                val response = apiService.getEquipmentChildren(equipmentId)
                // As in the tree request, a bad status and a missing body both map to the generic
                // network error.
                if (response.isSuccessful && response.body() != null) {
                    val childrenResponse = response.body()!!
                    if (childrenResponse.success) {
                        // A null child list becomes empty, so an equipment item with no children
                        // is a Success with zero items.
                        _equipmentChildrenState.value = EquipmentChildrenState.Success(
                            childrenResponse.equipments ?: emptyList()
                        )
                    } else {
                        _equipmentChildrenState.value = EquipmentChildrenState.Error(
                            childrenResponse.message ?: "获取子设备失败"
                        )
                    }
                } else {
                    _equipmentChildrenState.value = EquipmentChildrenState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _equipmentChildrenState.value = EquipmentChildrenState.Error(e.message ?: "获取子设备失败")
            }
        }
    }
    
    // 重置子设备列表状态
    fun resetEquipmentChildrenState() {
        // Going back to Idle lets a screen drop the previous parent's children before it asks for
        // new ones. A request still in flight can later overwrite this Idle with its own result.
        _equipmentChildrenState.value = EquipmentChildrenState.Idle
    }
    
}

/**
 * All state classes below share one shape: Idle before any request, Loading while one runs, then
 * Success or Error. Idle and Loading are singletons, so `is` checks and equality both work for
 * them.
 */
sealed class EquipmentTreeState {
    object Idle : EquipmentTreeState()
    object Loading : EquipmentTreeState()
    /**
     * An empty list here is a real result and is separate from Error.
     */
    data class Success(val equipments: List<Equipment>) : EquipmentTreeState()
    data class Error(val message: String) : EquipmentTreeState()
}

sealed class EquipmentChildrenState {
    object Idle : EquipmentChildrenState()
    object Loading : EquipmentChildrenState()
    data class Success(val equipments: List<Equipment>) : EquipmentChildrenState()
    data class Error(val message: String) : EquipmentChildrenState()
}

sealed class CreateEquipmentState {
    object Idle : CreateEquipmentState()
    object Loading : CreateEquipmentState()
    data class Success(val message: String) : CreateEquipmentState()
    data class Error(val message: String) : CreateEquipmentState()
}

sealed class EquipmentCategoriesState {
    object Idle : EquipmentCategoriesState()
    object Loading : EquipmentCategoriesState()
    data class Success(val categories: List<EquipmentCategoryWithCount>) : EquipmentCategoriesState()
    data class Error(val message: String) : EquipmentCategoriesState()
}

sealed class UpdateEquipmentState {
    object Idle : UpdateEquipmentState()
    object Loading : UpdateEquipmentState()
    data class Success(val message: String) : UpdateEquipmentState()
    data class Error(val message: String) : UpdateEquipmentState()
}

sealed class DeleteEquipmentState {
    object Idle : DeleteEquipmentState()
    object Loading : DeleteEquipmentState()
    data class Success(val message: String) : DeleteEquipmentState()
    data class Error(val message: String) : DeleteEquipmentState()
}

sealed class CreateCategoryState {
    object Idle : CreateCategoryState()
    object Loading : CreateCategoryState()
    /**
     * Success can carry a null category, so observers must handle a missing category even after a
     * successful create.
     */
    data class Success(val message: String, val category: EquipmentCategoryWithCount?) : CreateCategoryState()
    data class Error(val message: String) : CreateCategoryState()
}

sealed class UpdateCategoryState {
    object Idle : UpdateCategoryState()
    object Loading : UpdateCategoryState()
    /**
     * As with create, a successful update does not promise a category object.
     */
    data class Success(val message: String, val category: EquipmentCategoryWithCount?) : UpdateCategoryState()
    data class Error(val message: String) : UpdateCategoryState()
}

sealed class DeleteCategoryState {
    object Idle : DeleteCategoryState()
    object Loading : DeleteCategoryState()
    /**
     * deletedEquipmentCount is part of a successful delete result, so the UI can report how many
     * equipment items went with the category.
     */
    data class Success(val message: String, val deletedEquipmentCount: Int) : DeleteCategoryState()
    data class Error(val message: String) : DeleteCategoryState()
}

sealed class EquipmentSpecsState {
    object Idle : EquipmentSpecsState()
    object Loading : EquipmentSpecsState()
    /**
     * category is nullable even on success, while specs is always a list.
     */
    data class Success(val category: EquipmentCategoryWithCount?, val specs: List<EquipmentSpec>) : EquipmentSpecsState()
    data class Error(val message: String) : EquipmentSpecsState()
}

sealed class CreateSpecState {
    object Idle : CreateSpecState()
    object Loading : CreateSpecState()
    data class Success(val message: String, val spec: EquipmentSpec?) : CreateSpecState()
    data class Error(val message: String) : CreateSpecState()
}

sealed class UpdateSpecState {
    object Idle : UpdateSpecState()
    object Loading : UpdateSpecState()
    data class Success(val message: String, val spec: EquipmentSpec?) : UpdateSpecState()
    data class Error(val message: String) : UpdateSpecState()
}

sealed class DeleteSpecState {
    object Idle : DeleteSpecState()
    object Loading : DeleteSpecState()
    data class Success(val message: String) : DeleteSpecState()
    data class Error(val message: String) : DeleteSpecState()
}

sealed class EquipmentSpecValuesState {
    object Idle : EquipmentSpecValuesState()
    object Loading : EquipmentSpecValuesState()
    /**
     * Unlike the nullable fields in the other states, equipment is required here. Success holds
     * the spec definitions and the stored values as two separate lists.
     */
    data class Success(val equipment: EquipmentTreeItem, val specs: List<EquipmentSpec>, val specValues: List<EquipmentSpecValue>) : EquipmentSpecValuesState()
    data class Error(val message: String) : EquipmentSpecValuesState()
}

sealed class SaveSpecValuesState {
    object Idle : SaveSpecValuesState()
    object Loading : SaveSpecValuesState()
    data class Success(val message: String) : SaveSpecValuesState()
    data class Error(val message: String) : SaveSpecValuesState()
}

sealed class EquipmentPhotosState {
    object Idle : EquipmentPhotosState()
    object Loading : EquipmentPhotosState()
    data class Success(val photos: List<Photo>) : EquipmentPhotosState()
    data class Error(val message: String) : EquipmentPhotosState()
}

sealed class UploadPhotoState {
    object Idle : UploadPhotoState()
    object Loading : UploadPhotoState()
    data class Success(val photo: Photo) : UploadPhotoState()
    data class Error(val message: String) : UploadPhotoState()
}

sealed class CategoryEquipmentSpecValuesState {
    object Idle : CategoryEquipmentSpecValuesState()
    object Loading : CategoryEquipmentSpecValuesState()
    /**
     * category is non-null here, unlike EquipmentSpecsState.Success, where it may be null.
     */
    data class Success(val category: EquipmentCategoryWithCount, val specs: List<EquipmentSpec>, val equipmentValues: List<CategoryEquipmentSpecValueItem>) : CategoryEquipmentSpecValuesState()
    data class Error(val message: String) : CategoryEquipmentSpecValuesState()
}

sealed class ComponentsState {
    object Idle : ComponentsState()
    object Loading : ComponentsState()
    data class Success(val components: List<Component>) : ComponentsState()
    data class Error(val message: String) : ComponentsState()
}

sealed class ActiveComponentState {
    object Idle : ActiveComponentState()
    object Loading : ActiveComponentState()
    /**
     * Success reports the resulting isActive flag together with the message, so the UI can show
     * the new state from this value alone.
     */
    data class Success(val isActive: Boolean, val message: String) : ActiveComponentState()
    data class Error(val message: String) : ActiveComponentState()
}

sealed class CreateComponentState {
    object Idle : CreateComponentState()
    object Loading : CreateComponentState()
    data class Success(val message: String) : CreateComponentState()
    data class Error(val message: String) : CreateComponentState()
}

sealed class UpdateComponentState {
    object Idle : UpdateComponentState()
    object Loading : UpdateComponentState()
    data class Success(val message: String) : UpdateComponentState()
    data class Error(val message: String) : UpdateComponentState()
}

sealed class DeleteComponentState {
    object Idle : DeleteComponentState()
    object Loading : DeleteComponentState()
    data class Success(val message: String) : DeleteComponentState()
    data class Error(val message: String) : DeleteComponentState()
}

sealed class ActivateComponentState {
    object Idle : ActivateComponentState()
    object Loading : ActivateComponentState()
    data class Success(val message: String) : ActivateComponentState()
    data class Error(val message: String) : ActivateComponentState()
}

sealed class WeldLocationsState {
    object Idle : WeldLocationsState()
    object Loading : WeldLocationsState()
    data class Success(val weldLocations: List<WeldLocation>) : WeldLocationsState()
    data class Error(val message: String) : WeldLocationsState()
}

sealed class CreateWeldLocationState {
    object Idle : CreateWeldLocationState()
    object Loading : CreateWeldLocationState()
    data class Success(val message: String) : CreateWeldLocationState()
    data class Error(val message: String) : CreateWeldLocationState()
}

sealed class UpdateWeldLocationState {
    object Idle : UpdateWeldLocationState()
    object Loading : UpdateWeldLocationState()
    data class Success(val message: String) : UpdateWeldLocationState()
    data class Error(val message: String) : UpdateWeldLocationState()
}

sealed class DeleteWeldLocationState {
    object Idle : DeleteWeldLocationState()
    object Loading : DeleteWeldLocationState()
    data class Success(val message: String) : DeleteWeldLocationState()
    data class Error(val message: String) : DeleteWeldLocationState()
}

sealed class Upload3DPhotoState {
    object Idle : Upload3DPhotoState()
    object Loading : Upload3DPhotoState()
    data class Success(val photo: Photo) : Upload3DPhotoState()
    data class Error(val message: String) : Upload3DPhotoState()
}

sealed class Create3DModelState {
    object Idle : Create3DModelState()
    object Loading : Create3DModelState()
    /**
     * Success carries the task id as a String. It is not a finished model, so the caller still has
     * to track the task's progress separately.
     */
    data class Success(val taskId: String) : Create3DModelState()
    data class Error(val message: String) : Create3DModelState()
}

sealed class Current3DModelState {
    object Idle : Current3DModelState()
    object Loading : Current3DModelState()
    /**
     * A null model3d inside Success means the request worked but returned no model. That case is
     * different from Error.
     */
    data class Success(val model3d: Model3D?) : Current3DModelState()
    data class Error(val message: String) : Current3DModelState()
}

sealed class ModelProgressState {
    object Idle : ModelProgressState()
    object Loading : ModelProgressState()
    /**
     * Success carries the status text and the progress as an Int side by side. Nothing here bounds
     * progress to a range.
     */
    data class Success(val status: String, val progress: Int) : ModelProgressState()
    data class Error(val message: String) : ModelProgressState()
}

sealed class Delete3DModelState {
    object Idle : Delete3DModelState()
    object Loading : Delete3DModelState()
    data class Success(val message: String) : Delete3DModelState()
    data class Error(val message: String) : Delete3DModelState()
}
