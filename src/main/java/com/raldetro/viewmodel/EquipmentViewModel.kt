/*
 * Gives the UI one ViewModel for managing equipment, categories, specs, photos, components, weld
 * markers and 3D models. Each public operation launches a coroutine in viewModelScope, calls one
 * ApiService endpoint, and publishes the outcome to its own private MutableStateFlow, which
 * screens read through the matching read-only StateFlow. Most operations move their flow from Idle
 * to Loading and then to Success or Error. The reset methods put a flow back to Idle, because a
 * StateFlow drops a value equal to its current one, so a second identical Success would otherwise
 * go unseen. Categories are the only data cached in the optional AppDatabase: reads try the local
 * table first, and every category write ends by re-syncing that table from the server. A few
 * operations chain into others, such as deleting a 3D model reloading the model list.
 */
package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.database.AppDatabase
import com.raldetro.models.Equipment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import android.util.Log
import com.raldetro.api.Create3DModelRequest
import com.raldetro.api.ComponentItem
import com.raldetro.api.CreateCategoryRequest
import com.raldetro.api.CreateComponentRequest
import com.raldetro.api.CreateEquipmentChildData
import com.raldetro.api.CreateEquipmentChildrenRequest
import com.raldetro.api.CreateEquipmentRequest
import com.raldetro.api.CreateEquipmentSpecRequest
import com.raldetro.api.CreateSpecItem
import com.raldetro.api.CreateWeldLocationRequest
import com.raldetro.api.EquipmentCategory
import com.raldetro.api.SaveEquipmentSpecValuesRequest
import com.raldetro.api.SetActiveComponentRequest
import com.raldetro.api.UpdateCategoryOrderRequest
import com.raldetro.api.UpdateCategoryRequest
import com.raldetro.api.UpdateComponentRequest
import com.raldetro.api.UpdateEquipmentRequest
import com.raldetro.api.UpdateEquipmentSpecRequest
import com.raldetro.api.UpdateWeldLocationRequest
import com.raldetro.database.EquipmentCategoryEntity
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Takes the ApiService used for every network call and an AppDatabase that may be null. With no
 * database, the category methods skip the local cache and work from the server response alone.
 */
class EquipmentViewModel(
    private val apiService: ApiService,
    private val database: AppDatabase? = null
) : ViewModel() {
    // 设备树状态
    private val _equipmentTreeState = MutableStateFlow<EquipmentTreeState>(EquipmentTreeState.Idle)
    /**
     * Written only by getEquipmentTree. No reset method returns it to Idle, so once loaded it
     * keeps its last Success or Error until the next call.
     */
    val equipmentTreeState: StateFlow<EquipmentTreeState> = _equipmentTreeState.asStateFlow()
    
    // 子设备列表状态
    private val _equipmentChildrenState = MutableStateFlow<EquipmentChildrenState>(EquipmentChildrenState.Idle)
    /**
     * Written by getEquipmentChildren and cleared to Idle by resetEquipmentChildrenState. Success
     * holds the children of one parent id, never a merged list.
     */
    val equipmentChildrenState: StateFlow<EquipmentChildrenState> = _equipmentChildrenState.asStateFlow()
    
    // 创建设备状态
    private val _createEquipmentState = MutableStateFlow<CreateEquipmentState>(CreateEquipmentState.Idle)
    /**
     * Shared by createEquipment and createEquipmentChild, so an observer cannot tell which of the
     * two produced a Success. The child path publishes only the first equipment the server
     * returned.
     */
    val createEquipmentState: StateFlow<CreateEquipmentState> = _createEquipmentState.asStateFlow()
    
    // 设备类别列表状态
    private val _equipmentCategoriesState = MutableStateFlow<EquipmentCategoriesState>(EquipmentCategoriesState.Idle)
    /**
     * Written directly by getEquipmentCategories, syncEquipmentCategoriesFromServer and
     * initializeDefaultCategories. Category create, update, delete and reorder also write it,
     * because each ends with a sync. Observers see whichever of these writes lands last.
     */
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
    /**
     * Holds specs for the category id of the most recent getEquipmentSpecs call. The create,
     * update and delete spec calls do not touch it.
     */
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
    /**
     * Written only by getEquipmentSpecValues. It has no reset method, so it keeps the last
     * equipment's values until the next load.
     */
    val equipmentSpecValuesState: StateFlow<EquipmentSpecValuesState> = _equipmentSpecValuesState.asStateFlow()
    
    // 保存规格值状态
    private val _saveSpecValuesState = MutableStateFlow<SaveSpecValuesState>(SaveSpecValuesState.Idle)
    val saveSpecValuesState: StateFlow<SaveSpecValuesState> = _saveSpecValuesState.asStateFlow()
    
    // 获取类别下所有设备规格值状态
    private val _categoryEquipmentSpecValuesState = MutableStateFlow<CategoryEquipmentSpecValuesState>(CategoryEquipmentSpecValuesState.Idle)
    /**
     * Success holds spec values for every equipment in one category. Here an exception's message
     * is appended to a fixed prefix rather than replacing it, as it does in the earlier loaders.
     */
    val categoryEquipmentSpecValuesState: StateFlow<CategoryEquipmentSpecValuesState> = _categoryEquipmentSpecValuesState.asStateFlow()
    
    // 设备照片列表状态
    private val _equipmentPhotosState = MutableStateFlow<EquipmentPhotosState>(EquipmentPhotosState.Idle)
    /**
     * Written by getEquipmentPhotos. A successful uploadEquipmentPhoto does not reload it.
     */
    val equipmentPhotosState: StateFlow<EquipmentPhotosState> = _equipmentPhotosState.asStateFlow()
    
    // 上传照片状态
    private val _uploadPhotoState = MutableStateFlow<UploadPhotoState>(UploadPhotoState.Idle)
    val uploadPhotoState: StateFlow<UploadPhotoState> = _uploadPhotoState.asStateFlow()
    
    // 组件列表状态
    private val _componentsState = MutableStateFlow<ComponentsState>(ComponentsState.Idle)
    /**
     * Filled by getComponents. A successful reply with a null components list becomes an Error
     * here, not an empty Success.
     */
    val componentsState: StateFlow<ComponentsState> = _componentsState.asStateFlow()
    
    // 激活/失效组件状态
    private val _activeComponentState = MutableStateFlow<ActiveComponentState>(ActiveComponentState.Idle)
    /**
     * Filled by getActiveComponent from the same components endpoint as componentsState. It is
     * separate from activateComponentState, which tracks the call that changes the active
     * component.
     */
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
    /**
     * Tracks only the activateComponent request. Neither componentsState nor activeComponentState
     * changes when it succeeds, so a screen must call getComponents or getActiveComponent again to
     * see the new active component.
     */
    val activateComponentState: StateFlow<ActivateComponentState> = _activateComponentState.asStateFlow()
    
    // 焊点位置列表状态
    private val _weldLocationsState = MutableStateFlow<WeldLocationsState>(WeldLocationsState.Idle)
    /**
     * Shared by getWeldLocations, which loads by photo, and getEquipmentWeldLocations, which loads
     * by equipment. Both write the same Success type, so the later of the two replies decides
     * which set of markers is shown.
     */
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
    /**
     * Paired with the private callback list below. On a successful upload this flow is set to
     * Success first, and only then are the queued callbacks run.
     */
    val upload3DPhotoState: StateFlow<Upload3DPhotoState> = _upload3DPhotoState.asStateFlow()
    
    // 上传3D模型照片成功回调
    private val upload3DPhotoSuccessCallbacks = mutableListOf<() -> Unit>()
    
    // 3D模型创建状态
    private val _create3DModelState = MutableStateFlow<Create3DModelState>(Create3DModelState.Idle)
    /**
     * Success carries the non-null data object from create3DModel. When the HTTP call itself
     * fails, the Error text includes the status code.
     */
    val create3DModelState: StateFlow<Create3DModelState> = _create3DModelState.asStateFlow()
    
    // 当前3D模型状态
    private val _current3DModelState = MutableStateFlow<Current3DModelState>(Current3DModelState.Idle)
    /**
     * Written by get3DModels, checkModelProgress and, through its reload, delete3DModel. Whichever
     * of these replies last decides which model observers see.
     */
    val current3DModelState: StateFlow<Current3DModelState> = _current3DModelState.asStateFlow()
    
    // 3D模型进度状态
    private val _modelProgressState = MutableStateFlow<ModelProgressState>(ModelProgressState.Idle)
    /**
     * Written only by checkModelProgress and resetModelProgressState. It never enters Loading or
     * Error, so a failed check leaves the previous value in place.
     */
    val modelProgressState: StateFlow<ModelProgressState> = _modelProgressState.asStateFlow()
    
    // 删除3D模型状态
    private val _delete3DModelState = MutableStateFlow<Delete3DModelState>(Delete3DModelState.Idle)
    val delete3DModelState: StateFlow<Delete3DModelState> = _delete3DModelState.asStateFlow()

    
    /**
     * Loads the full equipment tree with the response handling most methods in this class copy. A
     * non-2xx status or an absent body gives a fixed network message. A body with success=false
     * gives the server's message or a fixed fallback. A thrown exception gives its message or the
     * same fallback. A successful reply with a null list is published as an empty list. Each call
     * runs in its own coroutine with no handle kept, so overlapping calls can finish in any order.
     */
    fun getEquipmentTree() {
        viewModelScope.launch {
            _equipmentTreeState.value = EquipmentTreeState.Loading
            try {
                val response = apiService.getEquipmentTree()
                if (response.isSuccessful && response.body() != null) {
                    // The !! is backed by the null check just above, which read body() the same
                    // way.
                    val treeResponse = response.body()!!
                    if (treeResponse.success) {
                        _equipmentTreeState.value = EquipmentTreeState.Success(
                            treeResponse.equipments ?: emptyList()
                        )
                    } else {
                        _equipmentTreeState.value = EquipmentTreeState.Error(
                            treeResponse.message ?: "获取设备树失败"
                        )
                    }
                } else {
                    // Reached for non-2xx codes and for a 2xx reply whose body is null. The server
                    // message is not used in either case.
                    _equipmentTreeState.value = EquipmentTreeState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Catches any Exception from building the request, sending it or parsing the
                // reply. e.message can be null, hence the fallback text.
                _equipmentTreeState.value = EquipmentTreeState.Error(e.message ?: "获取设备树失败")
            }
        }
    }
    
    // 获取指定设备的子设备列表
    private var childrenJob: Job? = null

    fun getEquipmentChildren(equipmentId: Int) {
        // Same flow as getEquipmentTree, scoped to one parent. A new call cancels the one still in
        // flight, so the shared state always ends with the children of the last id asked for.
        childrenJob?.cancel()
        // Keeping the Job is what lets the next call cancel this one. No other method here stores
        // a handle to its coroutine.
        childrenJob = viewModelScope.launch {
            _equipmentChildrenState.value = EquipmentChildrenState.Loading
            try {
                val response = apiService.getEquipmentChildren(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val childrenResponse = response.body()!!
                    if (childrenResponse.success) {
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
        // Does not cancel childrenJob, so a request still running can set the state again after
        // this reset.
        _equipmentChildrenState.value = EquipmentChildrenState.Idle
    }
    
    /**
     * 创建设备
     */
    fun createEquipment(
        name: String,
        code: String? = null,
        category: String? = null,
        description: String? = null,
        location: String? = null,
        status: String = "normal",
        unitId: Int? = null,
        parentId: Int? = null
    ) {
        // Every optional field goes into the request as given, including nulls. unitId and
        // parentId are sent under the request's unit and parent names. status is "normal" unless
        // the caller passes something else. Success carries whatever equipment object the response
        // holds, and no tree or children list is reloaded.
        viewModelScope.launch {
            _createEquipmentState.value = CreateEquipmentState.Loading
            try {
                val request = CreateEquipmentRequest(
                    name = name,
                    code = code,
                    category = category,
                    description = description,
                    location = location,
                    status = status,
                    unit = unitId,
                    parent = parentId
                )
                
                val response = apiService.createEquipment(request)
                
                if (response.isSuccessful && response.body() != null) {
                    val equipmentResponse = response.body()!!
                    if (equipmentResponse.success) {
                        _createEquipmentState.value = CreateEquipmentState.Success(equipmentResponse.equipment)
                    } else {
                        _createEquipmentState.value = CreateEquipmentState.Error(
                            equipmentResponse.message ?: "创建设备失败"
                        )
                    }
                } else {
                    _createEquipmentState.value = CreateEquipmentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createEquipmentState.value = CreateEquipmentState.Error(e.message ?: "创建设备失败")
            }
        }
    }
    
    /**
     * 创建子设备
     */
    fun createEquipmentChild(
        parentId: Int,
        name: String,
        code: String? = null,
        category: String? = null,
        description: String? = null,
        location: String? = null,
        status: String = "normal"
    ) {
        // Wraps the single child in a one-element list, because the endpoint accepts a batch for
        // one parent. parentId is passed to the API call as its own argument, not inside the child
        // data, which has no unit or parent field. Status defaults to "normal" as in
        // createEquipment.
        viewModelScope.launch {
            _createEquipmentState.value = CreateEquipmentState.Loading
            try {
                val childData = CreateEquipmentChildData(
                    name = name,
                    code = code,
                    category = category,
                    description = description,
                    location = location,
                    status = status
                )
                
                val request = CreateEquipmentChildrenRequest(
                    children = listOf(childData)
                )
                
                val response = apiService.createEquipmentChildren(parentId, request)
                
                if (response.isSuccessful && response.body() != null) {
                    val childrenResponse = response.body()!!
                    if (childrenResponse.success) {
                        // 获取第一个创建的子设备
                        val firstChild = childrenResponse.equipments?.firstOrNull()
                        _createEquipmentState.value = CreateEquipmentState.Success(firstChild)
                    } else {
                        _createEquipmentState.value = CreateEquipmentState.Error(
                            childrenResponse.message ?: "创建子设备失败"
                        )
                    }
                } else {
                    _createEquipmentState.value = CreateEquipmentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createEquipmentState.value = CreateEquipmentState.Error(e.message ?: "创建子设备失败")
            }
        }
    }
    
    /**
     * 重置创建设备状态
     */
    fun resetCreateEquipmentState() {
        // Needed after each create before a second identical result can be observed, since the
        // state flow only emits when its value changes.
        _createEquipmentState.value = CreateEquipmentState.Idle
    }
    
    /**
     * 获取设备类别列表 - 先从本地数据库读取，如果没有数据则从服务器获取
     */
    fun getEquipmentCategories() {
        // Reads cache first. A non-empty local table is mapped field by field into API models and
        // published with no network call. Three cases fall through to the server: no database, an
        // empty table, or an exception while reading, which is discarded. The fall-through calls
        // syncEquipmentCategoriesFromServer, which launches its own coroutine and sets Loading
        // again, so this coroutine ends right after starting it.
        viewModelScope.launch {
            _equipmentCategoriesState.value = EquipmentCategoriesState.Loading
            
            try {
                // 先尝试从本地数据库读取
                val localCategories = database?.equipmentCategoryDao()?.getAllCategoriesSync()
                if (!localCategories.isNullOrEmpty()) {
                    // 将本地Entity转换为API Model
                    val categories = localCategories.map { entity ->
                        EquipmentCategory(
                            id = entity.id,
                            name = entity.name,
                            description = entity.description,
                            order = entity.order,
                            createdAt = entity.createdAt,
                            updatedAt = entity.updatedAt
                        )
                    }
                    _equipmentCategoriesState.value = EquipmentCategoriesState.Success(categories)
                    // Skipping the server here means cached categories stay until something calls
                    // syncEquipmentCategoriesFromServer. The cachedAt time written during a sync
                    // is not consulted on this path.
                    return@launch
                }
            } catch (e: Exception) {
                // 读取本地数据库失败，继续从服务器获取
            }
            
            // 本地没有数据，从服务器获取
            syncEquipmentCategoriesFromServer()
        }
    }
    
    /**
     * 从服务器同步设备类别到本地数据库
     */
    fun syncEquipmentCategoriesFromServer() {
        // When a database exists, fetches the category list and replaces the whole local table
        // with it: delete everything, then insert the mapped entities stamped with the current
        // time. An empty server list clears the table and publishes an empty Success early,
        // skipping the insert. With no database, the list is published as is and nothing is
        // cached. On a failed or refused response the local table is untouched, because the delete
        // only runs after a successful reply.
        viewModelScope.launch {
            _equipmentCategoriesState.value = EquipmentCategoriesState.Loading
            
            try {
                val response = apiService.getEquipmentCategories()
                
                if (response.isSuccessful && response.body() != null) {
                    val categoriesResponse = response.body()!!
                    if (categoriesResponse.success) {
                        val categories = categoriesResponse.categories ?: emptyList()
                        
                        // 保存到本地数据库
                        database?.let { db ->
                            // 先清空旧数据
                            db.equipmentCategoryDao().deleteAllCategories()
                            
                            // 如果没有数据，直接返回
                            if (categories.isEmpty()) {
                                _equipmentCategoriesState.value = EquipmentCategoriesState.Success(categories)
                                // Returns from the whole launch, not just from let, so the Success
                                // after the database block is not set a second time.
                                return@launch
                            }
                            
                            // 将API Model转换为Entity并保存
                            val entities = categories.map { category ->
                                EquipmentCategoryEntity(
                                    id = category.id,
                                    name = category.name,
                                    description = category.description,
                                    order = category.order,
                                    createdAt = category.createdAt,
                                    updatedAt = category.updatedAt,
                                    cachedAt = System.currentTimeMillis()
                                )
                            }
                            // Each entity took its own System.currentTimeMillis reading during the
                            // map, so cachedAt values within one sync may differ slightly.
                            db.equipmentCategoryDao().insertAllCategories(entities)
                        }
                        
                        // Reached both after caching and when database is null. In both cases
                        // categories is the server list, with null turned into an empty list.
                        _equipmentCategoriesState.value = EquipmentCategoriesState.Success(categories)
                    } else {
                        _equipmentCategoriesState.value = EquipmentCategoriesState.Error(
                            categoriesResponse.message ?: "获取设备类别失败"
                        )
                    }
                } else {
                    _equipmentCategoriesState.value = EquipmentCategoriesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _equipmentCategoriesState.value = EquipmentCategoriesState.Error(e.message ?: "获取设备类别失败")
            }
        }
    }
    
    /**
     * 更新设备信息
     */
    fun updateEquipment(
        equipmentId: Int,
        name: String? = null,
        code: String? = null,
        category: String? = null,
        description: String? = null,
        location: String? = null,
        status: String? = null,
        unitId: Int? = null
    ) {
        // Passes every argument, null or not, straight into UpdateEquipmentRequest, with unitId
        // under unit. This method drops no field itself and reloads nothing after Success.
        viewModelScope.launch {
            _updateEquipmentState.value = UpdateEquipmentState.Loading
            
            try {
                val request = UpdateEquipmentRequest(
                    name = name,
                    code = code,
                    category = category,
                    description = description,
                    location = location,
                    status = status,
                    unit = unitId
                )
                
                val response = apiService.updateEquipment(equipmentId, request)
                
                if (response.isSuccessful && response.body() != null) {
                    val equipmentResponse = response.body()!!
                    if (equipmentResponse.success) {
                        _updateEquipmentState.value = UpdateEquipmentState.Success(equipmentResponse.equipment)
                    } else {
                        _updateEquipmentState.value = UpdateEquipmentState.Error(
                            equipmentResponse.message ?: "更新设备失败"
                        )
                    }
                } else {
                    _updateEquipmentState.value = UpdateEquipmentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _updateEquipmentState.value = UpdateEquipmentState.Error(e.message ?: "更新设备失败")
            }
        }
    }
    
    /**
     * 删除设备
     */
    fun deleteEquipment(equipmentId: Int) {
        // Success carries no data. Any tree, children list or photo list shown on screen keeps the
        // deleted equipment until the screen reloads it.
        viewModelScope.launch {
            _deleteEquipmentState.value = DeleteEquipmentState.Loading
            
            try {
                val response = apiService.deleteEquipment(equipmentId)
                
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        _deleteEquipmentState.value = DeleteEquipmentState.Success
                    } else {
                        _deleteEquipmentState.value = DeleteEquipmentState.Error(
                            apiResponse.message ?: "删除设备失败"
                        )
                    }
                } else {
                    _deleteEquipmentState.value = DeleteEquipmentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _deleteEquipmentState.value = DeleteEquipmentState.Error(e.message ?: "删除设备失败")
            }
        }
    }
    
    /**
     * 重置更新设备状态
     */
    fun resetUpdateEquipmentState() {
        // Returns the update flow to Idle so a later Success with an equal equipment value still
        // reaches observers.
        _updateEquipmentState.value = UpdateEquipmentState.Idle
    }
    
    /**
     * 重置删除设备状态
     */
    fun resetDeleteEquipmentState() {
        _deleteEquipmentState.value = DeleteEquipmentState.Idle
    }
    
    /**
     * 初始化默认设备类别
     */
    fun initializeDefaultCategories() {
        // Publishes the categories returned by the initialization call at once. It then calls
        // syncEquipmentCategoriesFromServer, which sets Loading and later replaces this Success
        // with a fresh fetch while rewriting the local cache. Observers can therefore see Success,
        // Loading, then Success again in quick order. The initialization reply itself is never
        // written to the database.
        viewModelScope.launch {
            _equipmentCategoriesState.value = EquipmentCategoriesState.Loading
            
            try {
                val response = apiService.initializeDefaultCategories()
                
                if (response.isSuccessful && response.body() != null) {
                    val categoriesResponse = response.body()!!
                    if (categoriesResponse.success) {
                        _equipmentCategoriesState.value = EquipmentCategoriesState.Success(categoriesResponse.categories ?: emptyList())
                        // 刷新本地缓存
                        syncEquipmentCategoriesFromServer()
                    } else {
                        _equipmentCategoriesState.value = EquipmentCategoriesState.Error(
                            categoriesResponse.message ?: "初始化默认类别失败"
                        )
                    }
                } else {
                    _equipmentCategoriesState.value = EquipmentCategoriesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _equipmentCategoriesState.value = EquipmentCategoriesState.Error(e.message ?: "初始化默认类别失败")
            }
        }
    }
    
    /**
     * 更新类别顺序
     */
    fun updateCategoryOrder(categoryOrders: Map<Int, Int>) {
        // Runs the private suspend helper in a fresh coroutine. The reorder has no state flow, so
        // a caller learns of success only when equipmentCategoriesState changes after the sync.
        viewModelScope.launch {
            updateCategoryOrderRequest(categoryOrders)
        }
    }

    /**
     * 分类ID为字符串类型，排序值为整数，格式：{"1": 3, "4": 2, "5": 1}；成功更新后自动刷新分类列表
     */
    private suspend fun updateCategoryOrderRequest(categoryOrders: Map<Int, Int>) {
        // Keys become strings because the request carries a string-keyed map. For example, mapOf(7
        // to 1, 2 to 4) becomes {"7": 1, "2": 4}, with the order values unchanged. A refusal, HTTP
        // failure or exception leaves every state as it was.
        try {
            // 将分类ID转换为字符串格式
            val categoryOrdersString = categoryOrders.mapKeys { it.key.toString() }
            
            val request = UpdateCategoryOrderRequest(categoryOrdersString)
            val response = apiService.updateCategoryOrder(request)
            
            // The safe call treats a null body as failure instead of throwing. Only a body with
            // success exactly true triggers the sync.
            if (response.isSuccessful && response.body()?.success == true) {
                // 更新成功后重新加载分类列表以反映新的排序
                syncEquipmentCategoriesFromServer()
            }
            
        } catch (e: Exception) {
            // 异常被忽略
        }
    }
    
    /**
     * 创建类别
     */
    fun createCategory(name: String) {
        // Sets creation Success before starting the sync, so the two flows move separately.
        // createCategoryState shows Success at once. equipmentCategoriesState goes through Loading
        // and then holds the new list once the server replies. A failed sync shows up only on the
        // categories flow.
        viewModelScope.launch {
            _createCategoryState.value = CreateCategoryState.Loading
            
            try {
                val request = CreateCategoryRequest(name = name)
                val response = apiService.createCategory(request)
                
                if (response.isSuccessful && response.body() != null) {
                    val categoryResponse = response.body()!!
                    if (categoryResponse.success) {
                        _createCategoryState.value = CreateCategoryState.Success
                        // 刷新类别列表
                        syncEquipmentCategoriesFromServer()
                    } else {
                        _createCategoryState.value = CreateCategoryState.Error(
                            categoryResponse.message ?: "创建类别失败"
                        )
                    }
                } else {
                    _createCategoryState.value = CreateCategoryState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createCategoryState.value = CreateCategoryState.Error(e.message ?: "创建类别失败")
            }
        }
    }
    
    /**
     * 重置创建类别状态
     */
    fun resetCreateCategoryState() {
        _createCategoryState.value = CreateCategoryState.Idle
    }
    
    // 更新类别
    fun updateCategory(categoryId: Int, name: String) {
        // Same split as createCategory. updateCategoryState reports the rename, and the follow-up
        // sync refreshes both equipmentCategoriesState and the local table.
        viewModelScope.launch {
            _updateCategoryState.value = UpdateCategoryState.Loading
            try {
                val updateRequest = UpdateCategoryRequest(name = name)
                val updateResponse = apiService.updateCategory(categoryId, updateRequest)
                
                if (updateResponse.isSuccessful && updateResponse.body() != null) {
                    val response = updateResponse.body()!!
                    if (response.success) {
                        _updateCategoryState.value = UpdateCategoryState.Success
                        // 重新获取类别列表
                        syncEquipmentCategoriesFromServer()
                    } else {
                        _updateCategoryState.value = UpdateCategoryState.Error(response.message ?: "更新类别失败")
                    }
                } else {
                    _updateCategoryState.value = UpdateCategoryState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _updateCategoryState.value = UpdateCategoryState.Error(e.message ?: "更新类别失败")
            }
        }
    }
    
    // 删除类别
    fun deleteCategory(categoryId: Int) {
        // On success the sync rebuilds the local table from the server, which removes the deleted
        // category from the cache as well as from the published list.
        viewModelScope.launch {
            _deleteCategoryState.value = DeleteCategoryState.Loading
            try {
                val deleteResponse = apiService.deleteCategory(categoryId)
                
                if (deleteResponse.isSuccessful && deleteResponse.body() != null) {
                    val response = deleteResponse.body()!!
                    if (response.success) {
                        _deleteCategoryState.value = DeleteCategoryState.Success
                        // 重新获取类别列表
                        syncEquipmentCategoriesFromServer()
                    } else {
                        _deleteCategoryState.value = DeleteCategoryState.Error(response.message ?: "删除类别失败")
                    }
                } else {
                    _deleteCategoryState.value = DeleteCategoryState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _deleteCategoryState.value = DeleteCategoryState.Error(e.message ?: "删除类别失败")
            }
        }
    }
    
    // 重置更新类别状态
    fun resetUpdateCategoryState() {
        _updateCategoryState.value = UpdateCategoryState.Idle
    }
    
    // 重置删除类别状态
    fun resetDeleteCategoryState() {
        _deleteCategoryState.value = DeleteCategoryState.Idle
    }
    
    // 获取规格参数列表
    fun getEquipmentSpecs(categoryId: Int) {
        // Specs are fetched per category and never cached locally. A null specs list from a
        // successful reply is published as an empty list.
        viewModelScope.launch {
            _equipmentSpecsState.value = EquipmentSpecsState.Loading
            try {
                val specsResponse = apiService.getEquipmentSpecs(categoryId)
                
                if (specsResponse.isSuccessful && specsResponse.body() != null) {
                    val response = specsResponse.body()!!
                    if (response.success) {
                        _equipmentSpecsState.value = EquipmentSpecsState.Success(response.specs ?: emptyList())
                    } else {
                        _equipmentSpecsState.value = EquipmentSpecsState.Error(response.message ?: "获取规格参数列表失败")
                    }
                } else {
                    _equipmentSpecsState.value = EquipmentSpecsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _equipmentSpecsState.value = EquipmentSpecsState.Error(e.message ?: "获取规格参数列表失败")
            }
        }
    }
    
    // 创建规格参数
    fun createEquipmentSpec(categoryId: Int, name: String) {
        // Creates exactly one spec per call, although the request holds a list. The data type is
        // fixed to "text" and the order to 0, so every spec added through this method has the same
        // order value. The spec list is not reloaded, so call getEquipmentSpecs afterwards to see
        // the new entry.
        viewModelScope.launch {
            _createSpecState.value = CreateSpecState.Loading
            try {
                val createRequest = CreateEquipmentSpecRequest(
                    specs = listOf(
                        CreateSpecItem(
                            name = name,
                            dataType = "text",
                            order = 0
                        )
                    )
                )
                val createResponse = apiService.createEquipmentSpec(categoryId, createRequest)
                
                if (createResponse.isSuccessful && createResponse.body() != null) {
                    val response = createResponse.body()!!
                    if (response.success) {
                        _createSpecState.value = CreateSpecState.Success
                    } else {
                        _createSpecState.value = CreateSpecState.Error(response.message ?: "创建规格参数失败")
                    }
                } else {
                    _createSpecState.value = CreateSpecState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _createSpecState.value = CreateSpecState.Error(e.message ?: "创建规格参数失败")
            }
        }
    }
    
    // 更新规格参数
    fun updateEquipmentSpec(specId: Int, name: String) {
        // Only the name can be changed through this method. The spec list is not reloaded after
        // Success.
        viewModelScope.launch {
            _updateSpecState.value = UpdateSpecState.Loading
            try {
                val updateRequest = UpdateEquipmentSpecRequest(name = name)
                val updateResponse = apiService.updateEquipmentSpec(specId, updateRequest)
                
                if (updateResponse.isSuccessful && updateResponse.body() != null) {
                    val response = updateResponse.body()!!
                    if (response.success) {
                        _updateSpecState.value = UpdateSpecState.Success
                    } else {
                        _updateSpecState.value = UpdateSpecState.Error(response.message ?: "更新规格参数失败")
                    }
                } else {
                    _updateSpecState.value = UpdateSpecState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _updateSpecState.value = UpdateSpecState.Error(e.message ?: "更新规格参数失败")
            }
        }
    }
    
    /**
     * 删除设备规格参数
     */
    fun deleteEquipmentSpec(specId: Int) {
        // Removes one spec by id. equipmentSpecsState keeps the removed spec until
        // getEquipmentSpecs runs again.
        viewModelScope.launch {
            _deleteSpecState.value = DeleteSpecState.Loading
            try {
                val response = apiService.deleteEquipmentSpec(specId)
                if (response.isSuccessful && response.body() != null) {
                    val deleteResponse = response.body()!!
                    if (deleteResponse.success) {
                        _deleteSpecState.value = DeleteSpecState.Success
                    } else {
                        _deleteSpecState.value = DeleteSpecState.Error(deleteResponse.message ?: "删除规格参数失败")
                    }
                } else {
                    _deleteSpecState.value = DeleteSpecState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _deleteSpecState.value = DeleteSpecState.Error(e.message ?: "删除规格参数失败")
            }
        }
    }
    
    /**
     * Success here is a single object, so without a reset to Idle in between, a second successful
     * create would not be emitted as a change.
     */
    fun resetCreateSpecState() {
        _createSpecState.value = CreateSpecState.Idle
    }
    
    fun resetUpdateSpecState() {
        _updateSpecState.value = UpdateSpecState.Idle
    }
    
    fun resetDeleteSpecState() {
        _deleteSpecState.value = DeleteSpecState.Idle
    }
    
    /**
     * 获取设备规格参数值
     */
    fun getEquipmentSpecValues(equipmentId: Int) {
        // Loads the stored values for one equipment. A null specValues list in a successful reply
        // is published as empty.
        viewModelScope.launch {
            _equipmentSpecValuesState.value = EquipmentSpecValuesState.Loading
            try {
                val response = apiService.getEquipmentSpecValues(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val specValuesResponse = response.body()!!
                    if (specValuesResponse.success) {
                        _equipmentSpecValuesState.value = EquipmentSpecValuesState.Success(specValuesResponse.specValues ?: emptyList())
                    } else {
                        _equipmentSpecValuesState.value = EquipmentSpecValuesState.Error(specValuesResponse.message ?: "获取设备参数值失败")
                    }
                } else {
                    _equipmentSpecValuesState.value = EquipmentSpecValuesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _equipmentSpecValuesState.value = EquipmentSpecValuesState.Error(e.message ?: "获取设备参数值失败")
            }
        }
    }
    
    /**
     * 保存设备规格参数值
     */
    fun saveEquipmentSpecValues(equipmentId: Int, specValues: Map<String, String>) {
        // Sends the whole map in one request, with keys and values as strings exactly as given. An
        // empty map is still sent, not skipped.
        viewModelScope.launch {
            _saveSpecValuesState.value = SaveSpecValuesState.Loading
            try {
                val requestBody = SaveEquipmentSpecValuesRequest(specValues)
                val response = apiService.saveEquipmentSpecValues(equipmentId, requestBody)
                if (response.isSuccessful && response.body() != null) {
                    val saveResponse = response.body()!!
                    if (saveResponse.success) {
                        _saveSpecValuesState.value = SaveSpecValuesState.Success
                    } else {
                        _saveSpecValuesState.value = SaveSpecValuesState.Error(saveResponse.message ?: "保存设备参数值失败")
                    }
                } else {
                    _saveSpecValuesState.value = SaveSpecValuesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _saveSpecValuesState.value = SaveSpecValuesState.Error(e.message ?: "保存设备参数值失败")
            }
        }
    }
    
    fun resetSaveSpecValuesState() {
        _saveSpecValuesState.value = SaveSpecValuesState.Idle
    }
        
    /**
     * 获取按类别分组的设备参数值
     */
    fun getCategoryEquipmentSpecValues(categoryId: Int) {
        // The exception branch builds its text with a template, so a null e.message shows up as
        // the word null after the colon rather than falling back to another message.
        viewModelScope.launch {
            _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Loading
            try {
                val response = apiService.getCategoryEquipmentSpecValues(categoryId)
                if (response.isSuccessful && response.body() != null) {
                    val categoryResponse = response.body()!!
                    if (categoryResponse.success) {
                        _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Success(
                            categoryResponse.equipmentSpecValues ?: emptyList()
                        )
                    } else {
                        _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Error(
                            categoryResponse.message ?: "获取类别设备参数值失败"
                        )
                    }
                } else {
                    _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Error("获取类别设备参数值失败: ${e.message}")
            }
        }
    }
    
    fun resetCategoryEquipmentSpecValuesState() {
        _categoryEquipmentSpecValuesState.value = CategoryEquipmentSpecValuesState.Idle
    }

    // ==================== 设备照片操作 ====================

    fun getEquipmentPhotos(equipmentId: Int) {
        // The exception text is a fixed prefix plus e.message, as in
        // getCategoryEquipmentSpecValues.
        viewModelScope.launch {
            _equipmentPhotosState.value = EquipmentPhotosState.Loading

            try {
                val response = apiService.getEquipmentPhotos(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val photosResponse = response.body()!!
                    if (photosResponse.success) {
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

    fun resetEquipmentPhotosState() {
        _equipmentPhotosState.value = EquipmentPhotosState.Idle
    }

    fun uploadEquipmentPhoto(equipmentId: Int, file: java.io.File, name: String) {
        viewModelScope.launch {
            _uploadPhotoState.value = UploadPhotoState.Loading

            try {
                // 创建MultipartBody.Part
                val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                // The part name "file" and file.name become the multipart field name and filename.
                // The local path itself is not sent.
                val body = okhttp3.MultipartBody.Part.createFormData("file", file.name, requestFile)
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

    fun resetUploadPhotoState() {
        _uploadPhotoState.value = UploadPhotoState.Idle
    }

    // ==================== 部件管理 ====================

    fun getComponents(equipmentId: Int) {
        // Unlike the loaders above, a successful reply whose components list is null is reported
        // as an Error with the server message or fallback, not as an empty list.
        viewModelScope.launch {
            _componentsState.value = ComponentsState.Loading

            try {
                val response = apiService.getComponents(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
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

    /**
     * Reuses the components endpoint and picks the component whose id equals activeComponentId.
     * Success(null) is published when there is no active id, the list is null, or no component
     * matches, so observers must handle a null component rather than expect an Error.
     */
    fun getActiveComponent(equipmentId: Int) {
        viewModelScope.launch {
            _activeComponentState.value = ActiveComponentState.Loading

            try {
                val response = apiService.getComponents(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        val activeId = apiResponse.activeComponentId
                        // Compares each component's id with activeId by equality. A null activeId
                        // therefore matches no component with a real id.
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

    /**
     * Only the code is required by this signature; name and description may be null. The request
     * uses named arguments. componentsState is not refreshed after Success.
     */
    fun createComponent(equipmentId: Int, code: String, name: String?, description: String?) {
        viewModelScope.launch {
            _createComponentState.value = CreateComponentState.Loading

            try {
                val request = CreateComponentRequest(
                    componentCode = code,
                    componentName = name,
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
    /**
     * Passes code, name and description positionally, so they must stay in the same order as
     * UpdateComponentRequest's constructor parameters.
     */
    public fun updateComponent(componentId: Int, code: String, name: String?, description: String?) {
        viewModelScope.launch {
            _updateComponentState.value = UpdateComponentState.Loading
            try {
                val request = UpdateComponentRequest(code, name, description)
                val response = apiService.updateComponent(componentId, request)
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success) {
                        _updateComponentState.value = UpdateComponentState.Success
                    } else {
                        _updateComponentState.value = UpdateComponentState.Error(result.message ?: "更新部件失败")
                    }
                } else {
                    _updateComponentState.value = UpdateComponentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _updateComponentState.value = UpdateComponentState.Error("更新部件失败: ${e.message}")
            }
        }
    }
    /**
     * Deletes by component id alone, with no equipment id. The component lists are not refreshed
     * afterwards.
     */
    public fun deleteComponent(componentId: Int) {
        viewModelScope.launch {
            _deleteComponentState.value = DeleteComponentState.Loading
            try {
                val response = apiService.deleteComponent(componentId)
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success) {
                        _deleteComponentState.value = DeleteComponentState.Success
                    } else {
                        _deleteComponentState.value = DeleteComponentState.Error(result.message ?: "删除部件失败")
                    }
                } else {
                    _deleteComponentState.value = DeleteComponentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _deleteComponentState.value = DeleteComponentState.Error("删除部件失败: ${e.message}")
            }
        }
    }
    /**
     * Sends the equipment id as its own argument and the component id inside
     * SetActiveComponentRequest. Observers of this flow see only whether the switch was accepted.
     */
    public fun activateComponent(equipmentId: Int, componentId: Int) {
        viewModelScope.launch {
            _activateComponentState.value = ActivateComponentState.Loading
            try {
                val request = SetActiveComponentRequest(componentId)
                val response = apiService.setActiveComponent(equipmentId, request)
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success) {
                        _activateComponentState.value = ActivateComponentState.Success
                    } else {
                        _activateComponentState.value = ActivateComponentState.Error(result.message ?: "激活部件失败")
                    }
                } else {
                    _activateComponentState.value = ActivateComponentState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _activateComponentState.value = ActivateComponentState.Error("激活部件失败: ${e.message}")
            }
        }
    }
    /**
     * The four component reset methods each clear one flow. activeComponentState and
     * componentsState have no reset and keep their last value.
     */
    public fun resetCreateComponentState() {
        _createComponentState.value = CreateComponentState.Idle
    }
    public fun resetUpdateComponentState() {
        _updateComponentState.value = UpdateComponentState.Idle
    }
    public fun resetDeleteComponentState() {
        _deleteComponentState.value = DeleteComponentState.Idle
    }
    public fun resetActivateComponentState() {
        _activateComponentState.value = ActivateComponentState.Idle
    }
    /**
     * Loads markers for one photo. As in getComponents, a successful reply with a null
     * weldLocations list becomes an Error.
     */
    public fun getWeldLocations(photoId: Int) {
        viewModelScope.launch {
            _weldLocationsState.value = WeldLocationsState.Loading
            try {
                val response = apiService.getWeldLocations(photoId)
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    // Both conditions must hold. A reply with success=true but no list falls to
                    // the Error branch with the server message or fallback.
                    if (result.success && result.weldLocations != null) {
                        _weldLocationsState.value = WeldLocationsState.Success(result.weldLocations)
                    } else {
                        _weldLocationsState.value = WeldLocationsState.Error(result.message ?: "获取焊口标记列表失败")
                    }
                } else {
                    _weldLocationsState.value = WeldLocationsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _weldLocationsState.value = WeldLocationsState.Error("获取焊口标记列表失败: ${e.message}")
            }
        }
    }
    /**
     * Same handling as getWeldLocations, but keyed by equipment id and with its own fallback text.
     * It writes the same flow, so the later of the two calls to finish decides what is shown.
     */
    public fun getEquipmentWeldLocations(equipmentId: Int) {
        viewModelScope.launch {
            _weldLocationsState.value = WeldLocationsState.Loading
            try {
                val response = apiService.getEquipmentWeldLocations(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success && result.weldLocations != null) {
                        _weldLocationsState.value = WeldLocationsState.Success(result.weldLocations)
                    } else {
                        _weldLocationsState.value = WeldLocationsState.Error(result.message ?: "获取设备焊口标记失败")
                    }
                } else {
                    _weldLocationsState.value = WeldLocationsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _weldLocationsState.value = WeldLocationsState.Error("获取设备焊口标记失败: ${e.message}")
            }
        }
    }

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
        // Coordinates pass through unchanged as floats, and this method checks no range.
        // componentId stays null unless the caller ties the marker to a component. Arguments go
        // positionally into the request in the order number, x, y, component. The marker list is
        // not reloaded after Success.
        viewModelScope.launch {
            _createWeldLocationState.value = CreateWeldLocationState.Loading
            try {
                val request = CreateWeldLocationRequest(weldNumber, xCoordinate, yCoordinate, componentId)
                val response = apiService.createWeldLocation(photoId, request)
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
        // All four values are nullable and passed positionally in the same order as
        // createWeldLocation. No marker list is reloaded after Success.
        viewModelScope.launch {
            _updateWeldLocationState.value = UpdateWeldLocationState.Loading
            try {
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
        // Deletes by marker id. weldLocationsState still lists the marker until one of the two
        // weld loaders runs again.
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
        // The callback is queued before the upload starts, in a list shared by all 3D uploads. A
        // successful upload runs every queued callback in the order added, then empties the list.
        // For example, if two uploads are started with callbacks A and B and the first reply to
        // succeed arrives, both A and B run at that moment.
        if (onSuccess != null) {
            upload3DPhotoSuccessCallbacks.add(onSuccess)
        }
        viewModelScope.launch {
            _upload3DPhotoState.value = Upload3DPhotoState.Loading
            try {
                val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
                val response = apiService.upload3DPhoto(equipmentId, body)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        _upload3DPhotoState.value = Upload3DPhotoState.Success
                        // 调用所有成功回调
                        upload3DPhotoSuccessCallbacks.forEach { it() }
                        // Clearing right after the loop means each queued callback runs once and
                        // is then dropped.
                        upload3DPhotoSuccessCallbacks.clear()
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
        _upload3DPhotoState.value = Upload3DPhotoState.Idle
    }
    
    /**
     * 创建器材的3D模型
     */
    fun create3DModel(equipmentId: Int, photoCount: Int) {
        // Sends the photo count in Create3DModelRequest. Success needs both success=true and a
        // non-null data object. On an HTTP failure the error body is logged with the status code,
        // and observers see only the fixed network text plus the code; a 500 reply, for example,
        // ends in ": 500".
        viewModelScope.launch {
            _create3DModelState.value = Create3DModelState.Loading
            try {
                val request = Create3DModelRequest(photoCount)
                val response = apiService.create3DModel(equipmentId, request)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success && apiResponse.data != null) {
                        _create3DModelState.value = Create3DModelState.Success(apiResponse.data!!)
                    } else {
                        _create3DModelState.value = Create3DModelState.Error(apiResponse.message ?: "创建3D模型失败")
                    }
                } else {
                    // An error body can be consumed only once, and here it is consumed for the log
                    // line.
                    val errorBody = response.errorBody()?.string()
                    Log.e("EquipmentViewModel", "创建3D模型失败: ${response.code()}, $errorBody")
                    _create3DModelState.value = Create3DModelState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e("EquipmentViewModel", "创建3D模型异常: ${e.message}", e)
                // A null exception message is replaced with a fixed unknown-error text inside the
                // template, unlike the photo and component methods.
                _create3DModelState.value = Create3DModelState.Error("创建3D模型失败: ${e.message ?: "未知错误"}")
            }
        }
    }
    
    /**
     * 重置创建3D模型状态
     */
    fun resetCreate3DModelState() {
        _create3DModelState.value = Create3DModelState.Idle
    }
    
    /**
     * 获取器材的3D模型列表
     */
    fun get3DModels(equipmentId: Int) {
        // Picks the model with the largest id as the current one; for example, ids 3, 9 and 5 give
        // model 9. An HTTP error, success=false, null or empty data, and an exception all become
        // NotFound rather than Error. NotFound therefore covers both an equipment with no model
        // and a failed request. Only the exception case is logged.
        viewModelScope.launch {
            _current3DModelState.value = Current3DModelState.Loading
            try {
                val response = apiService.get3DModels(equipmentId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success && apiResponse.data != null && apiResponse.data!!.isNotEmpty()) {
                        // 获取最新的模型
                        val latestModel = apiResponse.data!!.maxByOrNull { it.id }
                        if (latestModel != null) {
                            _current3DModelState.value = Current3DModelState.Success(latestModel)
                        } else {
                            _current3DModelState.value = Current3DModelState.NotFound
                        }
                    } else {
                        _current3DModelState.value = Current3DModelState.NotFound
                    }
                } else {
                    _current3DModelState.value = Current3DModelState.NotFound
                }
            } catch (e: Exception) {
                Log.e("EquipmentViewModel", "获取3D模型失败: ${e.message}", e)
                _current3DModelState.value = Current3DModelState.NotFound
            }
        }
    }
    
    /**
     * 检查模型处理进度
     */
    fun checkModelProgress(equipmentId: Int, modelId: Int) {
        // A model counts as complete once its fileUrl is non-empty. Then the progress flow gets
        // Complete and the current-model flow is replaced with this model. A null or empty URL
        // gives Processing. No Loading is set, and an HTTP failure, success=false, null data or an
        // exception changes nothing, with only an exception logged at debug level. Each call makes
        // one request, so repeated checks need repeated calls.
        viewModelScope.launch {
            try {
                val response = apiService.get3DModel(equipmentId, modelId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success && apiResponse.data != null) {
                        val model = apiResponse.data!!
                        // isNullOrEmpty treats both null and "" as not ready yet.
                        if (!model.fileUrl.isNullOrEmpty()) {
                            _modelProgressState.value = ModelProgressState.Complete(model)
                            _current3DModelState.value = Current3DModelState.Success(model)
                        } else {
                            _modelProgressState.value = ModelProgressState.Processing
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d("EquipmentViewModel", "检查模型进度失败: ${e.message}")
            }
        }
    }
    
    /**
     * 重置当前3D模型状态
     */
    fun resetCurrent3DModelState() {
        _current3DModelState.value = Current3DModelState.Idle
    }
    
    /**
     * 重置模型处理进度状态
     */
    fun resetModelProgressState() {
        _modelProgressState.value = ModelProgressState.Idle
    }
    
    /**
     * 删除3D模型
     */
    fun delete3DModel(equipmentId: Int, modelId: Int) {
        // After a successful delete, calls get3DModels for the same equipment so
        // current3DModelState moves to the next highest-id model, or to NotFound if none remain.
        // For example, deleting 9 from ids 3, 5 and 9 leaves model 5 current. That reload runs in
        // its own coroutine after Success is set.
        viewModelScope.launch {
            _delete3DModelState.value = Delete3DModelState.Loading
            try {
                val response = apiService.delete3DModel(equipmentId, modelId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        _delete3DModelState.value = Delete3DModelState.Success
                        // 刷新3D模型列表
                        get3DModels(equipmentId)
                    } else {
                        _delete3DModelState.value = Delete3DModelState.Error(apiResponse.message ?: "删除3D模型失败")
                    }
                } else {
                    val errorBody = response.errorBody()?.string()
                    // The error body is consumed for this log, and only the status code reaches
                    // the Error shown to observers.
                    Log.e("EquipmentViewModel", "删除3D模型失败: ${response.code()}, $errorBody")
                    _delete3DModelState.value = Delete3DModelState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e("EquipmentViewModel", "删除3D模型异常: ${e.message}", e)
                _delete3DModelState.value = Delete3DModelState.Error("删除3D模型失败: ${e.message ?: "未知错误"}")
            }
        }
    }
    
    /**
     * 重置删除3D模型状态
     */
    fun resetDelete3DModelState() {
        // Clears only the delete flow. current3DModelState keeps whatever the reload after a
        // delete set.
        _delete3DModelState.value = Delete3DModelState.Idle
    }
}

/**
 * States for reading the active component. getActiveComponent moves it through Loading to Success
 * or Error, and no method in EquipmentViewModel returns it to Idle.
 */
sealed class ActiveComponentState {
    object Idle : ActiveComponentState()
    object Loading : ActiveComponentState()
    /**
     * The equipment's active component, or null when none is set.
     */
    data class Success(val component: ComponentItem?) : ActiveComponentState()
    /**
     * Carries the server message, the fixed network text, or a fixed prefix followed by the
     * exception message.
     */
    data class Error(val message: String) : ActiveComponentState()
}

/**
 * States for the activateComponent request; resetActivateComponentState is the only way back to
 * Idle.
 */
sealed class ActivateComponentState {
    object Idle : ActivateComponentState()
    object Loading : ActivateComponentState()
    /**
     * Being an object, two Success values compare equal, so a StateFlow will not emit the second
     * one unless the state went back to Idle in between.
     */
    object Success : ActivateComponentState()
    /**
     * Carries the server message, the fixed network text, or a fixed prefix followed by the
     * exception message.
     */
    data class Error(val message: String) : ActivateComponentState()
}
