/*
 * Exposes member, department, permission and professional-category data from a remote API to the
 * UI as read-only state flows. Each public fetch or change method launches a coroutine in
 * viewModelScope, sets its flow to Loading, awaits one ApiService call and ends in Success or
 * Error. Related methods share a flow, so a change call and the fetch it starts write the same
 * flow one after the other. A change that succeeds starts the matching fetch to reload the list.
 * The reset methods put a flow back to Idle so that a result the UI has already handled is not
 * shown again.
 */
package com.raldetro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.AddUserToDepartmentRequest
import com.raldetro.api.ApiService
import com.raldetro.api.CreateDepartmentRequest
import com.raldetro.api.FeaturePermissionData
import com.raldetro.api.UpdateDepartmentPermissionsRequest
import com.raldetro.api.UpdateDepartmentRequest
import com.raldetro.api.UpdateMemberRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The ApiService instance comes from the caller. All work runs in viewModelScope, so it is
 * cancelled when the ViewModel is cleared. Calls are not queued or deduplicated: when two
 * overlapping calls write the same flow, the value from whichever finishes last remains.
 */
class SystemViewModel(
    private val apiService: ApiService
) : ViewModel() {

    // 成员列表状态
    private val _membersState = MutableStateFlow<MembersState>(MembersState.Idle)
    /**
     * Only this class writes the backing MutableStateFlow. Collectors get the current value at
     * once and then every later assignment. getMembers is the only method that writes it,
     * including when updateMember starts a refresh.
     */
    val membersState: StateFlow<MembersState> = _membersState.asStateFlow()

    // 部门列表状态
    private val _departmentsState = MutableStateFlow<DepartmentsState>(DepartmentsState.Idle)
    val departmentsState: StateFlow<DepartmentsState> = _departmentsState.asStateFlow()

    // 部门权限状态
    private val _departmentPermissionsState = MutableStateFlow<DepartmentPermissionsState>(DepartmentPermissionsState.Idle)
    /**
     * Both getDepartmentPermissions and updateDepartmentPermissions write this flow. The Success
     * value built here holds only the feature list and not the department id, so the caller must
     * track which department it belongs to.
     */
    val departmentPermissionsState: StateFlow<DepartmentPermissionsState> = _departmentPermissionsState.asStateFlow()

    // 用户部门状态
    private val _userDepartmentsState = MutableStateFlow<UserDepartmentsState>(UserDepartmentsState.Idle)
    /**
     * getUserDepartments, addUserToDepartment and removeUserFromDepartment all write this single
     * flow, so a list loaded here is replaced by Loading as soon as any of them starts.
     */
    val userDepartmentsState: StateFlow<UserDepartmentsState> = _userDepartmentsState.asStateFlow()

    // 更新成员状态
    private val _updateMemberState = MutableStateFlow<UpdateMemberState>(UpdateMemberState.Idle)
    /**
     * Holds the one-shot result of updateMember. It stays at Success or Error until
     * resetUpdateMemberState sets it back to Idle.
     */
    val updateMemberState: StateFlow<UpdateMemberState> = _updateMemberState.asStateFlow()

    /**
     * Only getProfessionalCategories writes this flow, and no reset method in this class clears
     * it, so it keeps its last result until the next fetch.
     */
    private val _professionalCategoriesState = MutableStateFlow<ProfessionalCategoriesState>(ProfessionalCategoriesState.Idle)
    val professionalCategoriesState: StateFlow<ProfessionalCategoriesState> = _professionalCategoriesState.asStateFlow()

    // 创建/更新部门状态
    private val _departmentOperationState = MutableStateFlow<DepartmentOperationState>(DepartmentOperationState.Idle)
    /**
     * createDepartment, updateDepartment and deleteDepartment share this flow, so its value alone
     * does not tell which operation produced it.
     */
    val departmentOperationState: StateFlow<DepartmentOperationState> = _departmentOperationState.asStateFlow()

    /**
     * 获取全部成员列表
     */
    fun getMembers() {
        // launch returns immediately, so the caller gets nothing back; the outcome appears only
        // through membersState.
        viewModelScope.launch {
            _membersState.value = MembersState.Loading
            try {
                val response = apiService.getMembers()
                // There are three outcomes: an HTTP success with a body, an HTTP failure or empty
                // body, and an exception. The !! on the next line relies on the non-null check
                // made here.
                if (response.isSuccessful && response.body() != null) {
                    val membersResponse = response.body()!!
                    // The body's success flag separates an application-level refusal from a
                    // transport failure. A 2xx reply with success false becomes Error with the
                    // server's message.
                    if (membersResponse.success) {
                        // A null list is mapped to an empty one, so Success never holds null. For
                        // example, a body of success true with members null gives
                        // Success(emptyList()).
                        _membersState.value = MembersState.Success(
                            membersResponse.members ?: emptyList()
                        )
                    } else {
                        _membersState.value = MembersState.Error(
                            membersResponse.message ?: "获取成员列表失败"
                        )
                    }
                } else {
                    // Non-2xx statuses and 2xx replies with no body both land here, with one fixed
                    // message whatever the status code is.
                    _membersState.value = MembersState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Any exception thrown by the call or while parsing becomes Error. When the
                // exception has no message, the method-specific fallback text is used.
                _membersState.value = MembersState.Error(e.message ?: "获取成员列表失败")
            }
        }
    }

    /**
     * 更新成员信息
     */
    fun updateMember(
        memberId: Int,
        lastName: String? = null,
        email: String? = null,
        password: String? = null,
        status: String? = null,
        professionalCategoryIds: List<Int>? = null
    ) {
        viewModelScope.launch {
            _updateMemberState.value = UpdateMemberState.Loading
            try {
                // Every optional argument defaults to null and is passed into the request
                // unchanged. Callers therefore pass only the fields they want to change.
                val request = UpdateMemberRequest(
                    lastName = lastName,
                    email = email,
                    password = password,
                    status = status,
                    professionalCategoryIds = professionalCategoryIds
                )
                val response = apiService.updateMember(memberId, request)
                if (response.isSuccessful && response.body() != null) {
                    val memberResponse = response.body()!!
                    if (memberResponse.success) {
                        // The getMembers call below runs in its own coroutine and writes
                        // membersState, not updateMemberState. This Success is set before the
                        // reload finishes, and if the reload fails, that failure shows only in
                        // membersState.
                        _updateMemberState.value = UpdateMemberState.Success(memberResponse.message ?: "更新成功")
                        // 同时刷新成员列表
                        getMembers()
                    } else {
                        _updateMemberState.value = UpdateMemberState.Error(
                            memberResponse.message ?: "更新失败"
                        )
                    }
                } else {
                    _updateMemberState.value = UpdateMemberState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _updateMemberState.value = UpdateMemberState.Error(e.message ?: "更新失败")
            }
        }
    }

    /**
     * 获取部门列表
     */
    fun getDepartments() {
        viewModelScope.launch {
            _departmentsState.value = DepartmentsState.Loading
            try {
                val response = apiService.getDepartments()
                if (response.isSuccessful && response.body() != null) {
                    val departmentsResponse = response.body()!!
                    if (departmentsResponse.success) {
                        _departmentsState.value = DepartmentsState.Success(
                            departmentsResponse.departments ?: emptyList()
                        )
                    } else {
                        _departmentsState.value = DepartmentsState.Error(
                            departmentsResponse.message ?: "获取部门列表失败"
                        )
                    }
                } else {
                    _departmentsState.value = DepartmentsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _departmentsState.value = DepartmentsState.Error(e.message ?: "获取部门列表失败")
            }
        }
    }

    /**
     * 创建部门
     */
    fun createDepartment(
        name: String,
        description: String? = null,
        manager: Int? = null,
        parent: Int? = null
    ) {
        viewModelScope.launch {
            _departmentOperationState.value = DepartmentOperationState.Loading
            try {
                // Only name is required. The other arguments go into the request as given,
                // including null.
                val request = CreateDepartmentRequest(
                    name = name,
                    description = description,
                    manager = manager,
                    parent = parent
                )
                val response = apiService.createDepartment(request)
                if (response.isSuccessful && response.body() != null) {
                    val departmentResponse = response.body()!!
                    if (departmentResponse.success) {
                        // The Success message is set first, then getDepartments starts.
                        // departmentsState then moves through Loading to its own result,
                        // independently of this flow.
                        _departmentOperationState.value = DepartmentOperationState.Success(
                            departmentResponse.message ?: "创建成功"
                        )
                        // 刷新部门列表
                        getDepartments()
                    } else {
                        _departmentOperationState.value = DepartmentOperationState.Error(
                            departmentResponse.message ?: "创建失败"
                        )
                    }
                } else {
                    _departmentOperationState.value = DepartmentOperationState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _departmentOperationState.value = DepartmentOperationState.Error(e.message ?: "创建失败")
            }
        }
    }

    /**
     * 更新部门
     */
    fun updateDepartment(
        departmentId: Int,
        name: String? = null,
        description: String? = null,
        manager: Int? = null,
        parent: Int? = null
    ) {
        viewModelScope.launch {
            // Create, update and delete all set the same Loading value. If a second operation
            // starts before the first ends, the final value depends on which response arrives
            // last.
            _departmentOperationState.value = DepartmentOperationState.Loading
            try {
                val request = UpdateDepartmentRequest(
                    name = name,
                    description = description,
                    manager = manager,
                    parent = parent
                )
                val response = apiService.updateDepartment(departmentId, request)
                if (response.isSuccessful && response.body() != null) {
                    val departmentResponse = response.body()!!
                    if (departmentResponse.success) {
                        _departmentOperationState.value = DepartmentOperationState.Success(
                            departmentResponse.message ?: "更新成功"
                        )
                        // 刷新部门列表
                        getDepartments()
                    } else {
                        _departmentOperationState.value = DepartmentOperationState.Error(
                            departmentResponse.message ?: "更新失败"
                        )
                    }
                } else {
                    _departmentOperationState.value = DepartmentOperationState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _departmentOperationState.value = DepartmentOperationState.Error(e.message ?: "更新失败")
            }
        }
    }

    /**
     * 删除部门
     */
    fun deleteDepartment(departmentId: Int) {
        viewModelScope.launch {
            _departmentOperationState.value = DepartmentOperationState.Loading
            try {
                // Delete sends only the id. The fallback texts differ per operation, but the
                // network-failure text is the same across all three.
                val response = apiService.deleteDepartment(departmentId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        _departmentOperationState.value = DepartmentOperationState.Success(
                            apiResponse.message ?: "删除成功"
                        )
                        // 刷新部门列表
                        getDepartments()
                    } else {
                        _departmentOperationState.value = DepartmentOperationState.Error(
                            apiResponse.message ?: "删除失败"
                        )
                    }
                } else {
                    _departmentOperationState.value = DepartmentOperationState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _departmentOperationState.value = DepartmentOperationState.Error(e.message ?: "删除失败")
            }
        }
    }

    /**
     * 获取部门权限
     */
    fun getDepartmentPermissions(departmentId: Int) {
        viewModelScope.launch {
            _departmentPermissionsState.value = DepartmentPermissionsState.Loading
            try {
                val response = apiService.getDepartmentPermissions(departmentId)
                if (response.isSuccessful && response.body() != null) {
                    val permissionsResponse = response.body()!!
                    if (permissionsResponse.success) {
                        _departmentPermissionsState.value = DepartmentPermissionsState.Success(
                            permissionsResponse.features ?: emptyList()
                        )
                    } else {
                        _departmentPermissionsState.value = DepartmentPermissionsState.Error(
                            permissionsResponse.message ?: "获取权限失败"
                        )
                    }
                } else {
                    _departmentPermissionsState.value = DepartmentPermissionsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _departmentPermissionsState.value = DepartmentPermissionsState.Error(e.message ?: "获取权限失败")
            }
        }
    }

    /**
     * 更新部门权限
     */
    fun updateDepartmentPermissions(departmentId: Int, features: List<FeaturePermissionData>) {
        viewModelScope.launch {
            _departmentPermissionsState.value = DepartmentPermissionsState.Loading
            try {
                // The whole features list is sent exactly as the caller built it. An empty list is
                // sent as well and is not rejected here.
                val request = UpdateDepartmentPermissionsRequest(features)
                val response = apiService.updateDepartmentPermissions(departmentId, request)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        // The empty Success is replaced almost at once, because
                        // getDepartmentPermissions sets Loading and then the reloaded list.
                        // Collectors may briefly see this empty list and should not read it as "no
                        // permissions".
                        _departmentPermissionsState.value = DepartmentPermissionsState.Success(emptyList())
                        // 刷新权限
                        getDepartmentPermissions(departmentId)
                    } else {
                        _departmentPermissionsState.value = DepartmentPermissionsState.Error(
                            apiResponse.message ?: "更新权限失败"
                        )
                    }
                } else {
                    _departmentPermissionsState.value = DepartmentPermissionsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _departmentPermissionsState.value = DepartmentPermissionsState.Error(e.message ?: "更新权限失败")
            }
        }
    }

    /**
     * 获取用户所属部门
     */
    fun getUserDepartments(memberId: Int) {
        viewModelScope.launch {
            _userDepartmentsState.value = UserDepartmentsState.Loading
            try {
                val response = apiService.getUserDepartments(memberId)
                if (response.isSuccessful && response.body() != null) {
                    val userDepartmentsResponse = response.body()!!
                    if (userDepartmentsResponse.success) {
                        _userDepartmentsState.value = UserDepartmentsState.Success(
                            userDepartmentsResponse.departments ?: emptyList()
                        )
                    } else {
                        _userDepartmentsState.value = UserDepartmentsState.Error(
                            userDepartmentsResponse.message ?: "获取用户部门失败"
                        )
                    }
                } else {
                    _userDepartmentsState.value = UserDepartmentsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _userDepartmentsState.value = UserDepartmentsState.Error(e.message ?: "获取用户部门失败")
            }
        }
    }

    /**
     * 将用户添加到部门
     */
    fun addUserToDepartment(memberId: Int, departmentId: Int) {
        viewModelScope.launch {
            _userDepartmentsState.value = UserDepartmentsState.Loading
            try {
                // The department id travels in the request body, and the member id is passed
                // separately to the call.
                val request = AddUserToDepartmentRequest(departmentId)
                val response = apiService.addUserToDepartment(memberId, request)
                if (response.isSuccessful && response.body() != null) {
                    val userDepartmentResponse = response.body()!!
                    if (userDepartmentResponse.success) {
                        // This empty Success has the same role as in updateDepartmentPermissions.
                        // The refresh below reloads the departments for the same memberId into
                        // this flow.
                        _userDepartmentsState.value = UserDepartmentsState.Success(emptyList())
                        // 刷新用户部门列表
                        getUserDepartments(memberId)
                    } else {
                        _userDepartmentsState.value = UserDepartmentsState.Error(
                            userDepartmentResponse.message ?: "添加失败"
                        )
                    }
                } else {
                    _userDepartmentsState.value = UserDepartmentsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _userDepartmentsState.value = UserDepartmentsState.Error(e.message ?: "添加失败")
            }
        }
    }

    /**
     * 将用户从部门移除
     */
    fun removeUserFromDepartment(memberId: Int, departmentId: Int) {
        viewModelScope.launch {
            _userDepartmentsState.value = UserDepartmentsState.Loading
            try {
                // Both ids go to the call. Only memberId is used for the refresh, so the reloaded
                // list is that member's remaining departments.
                val response = apiService.removeUserFromDepartment(memberId, departmentId)
                if (response.isSuccessful && response.body() != null) {
                    val apiResponse = response.body()!!
                    if (apiResponse.success) {
                        _userDepartmentsState.value = UserDepartmentsState.Success(emptyList())
                        // 刷新用户部门列表
                        getUserDepartments(memberId)
                    } else {
                        _userDepartmentsState.value = UserDepartmentsState.Error(
                            apiResponse.message ?: "移除失败"
                        )
                    }
                } else {
                    _userDepartmentsState.value = UserDepartmentsState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                _userDepartmentsState.value = UserDepartmentsState.Error(e.message ?: "移除失败")
            }
        }
    }

    /**
     * 重置更新成员状态
     */
    fun resetUpdateMemberState() {
        // Call this after the UI has handled a Success or Error, for example after showing its
        // message. Otherwise a new collector would see the old result again.
        _updateMemberState.value = UpdateMemberState.Idle
    }

    /**
     * 重置部门操作状态
     */
    fun resetDepartmentOperationState() {
        // This returns the shared create/update/delete flow to Idle. The next operation's Loading
        // would overwrite the old result in any case, so this matters only between operations.
        _departmentOperationState.value = DepartmentOperationState.Idle
    }

    /**
     * 重置权限状态
     */
    fun resetDepartmentPermissionsState() {
        // This flow also holds the loaded permission list, so resetting it discards that list as
        // well as any update result.
        _departmentPermissionsState.value = DepartmentPermissionsState.Idle
    }

    /**
     * 重置用户部门状态
     */
    fun resetUserDepartmentsState() {
        // Resetting also drops the member's loaded department list, because loads and add/remove
        // results share this flow.
        _userDepartmentsState.value = UserDepartmentsState.Idle
    }
    /**
     * Loads the professional categories into professionalCategoriesState, following the same
     * Loading, call and Success or Error sequence as the other fetch methods.
     */
    fun getProfessionalCategories() {
        viewModelScope.launch {
            _professionalCategoriesState.value = ProfessionalCategoriesState.Loading
            try {
                val response = apiService.getProfessionalCategories()
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // Unlike the other fetches, a successful reply whose categories are null
                    // becomes Error here instead of an empty list. For example, a body of success
                    // true with categories null gives Error with the body's message or the
                    // fallback.
                    if (body.success && body.categories != null) {
                        _professionalCategoriesState.value = ProfessionalCategoriesState.Success(body.categories)
                    } else {
                        _professionalCategoriesState.value = ProfessionalCategoriesState.Error(body.message ?: "获取专业类别失败")
                    }
                } else {
                    _professionalCategoriesState.value = ProfessionalCategoriesState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Exceptions are handled the same way as in the other methods: the exception's
                // message is used, or the fallback text if it has none.
                _professionalCategoriesState.value = ProfessionalCategoriesState.Error(e.message ?: "获取专业类别失败")
            }
        }
    }
}
