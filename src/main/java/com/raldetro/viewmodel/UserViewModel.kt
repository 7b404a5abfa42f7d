/*
 * Presents a user profile screen's data as four StateFlows: the current user, the result of a
 * profile update, the result of a password change, and the list of professional categories. Each
 * public method launches a coroutine in viewModelScope, sets its flow to Loading, calls
 * ApiService, and finishes with Success or Error. getUser and updateUser also use a local
 * database: cached data is shown first, and edits are written locally before the server is called,
 * then rolled back if the server refuses. When no Context is given there is no database or stored
 * user id, so only the network steps have any effect.
 */
package com.raldetro.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.raldetro.api.ApiService
import com.raldetro.api.ChangePasswordRequest
import com.raldetro.database.AppDatabase
import com.raldetro.database.UserMapper
import com.raldetro.utils.PreferencesManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A null context turns off every local step, because both the database and the stored user id are
 * derived from it.
 */
class UserViewModel(
    private val apiService: ApiService,
    private val context: Context? = null
) : ViewModel() {

    /**
     * Every later DAO call goes through a safe call on this value, so with no context all reads
     * give null and all writes are skipped.
     */
    private val database: AppDatabase? = context?.let { AppDatabase.getDatabase(it) }

    /**
     * Both getUser and updateUser write this flow, so an update's optimistic and final values
     * reach any screen that observes the profile.
     */
    private val _userState = MutableStateFlow<UserState>(UserState.Idle)
    val userState: StateFlow<UserState> = _userState

    /**
     * Only updateUser and resetUpdateUserState write this flow; it carries the one-shot outcome of
     * an edit.
     */
    private val _updateUserState = MutableStateFlow<UpdateUserState>(UpdateUserState.Idle)
    val updateUserState: StateFlow<UpdateUserState> = _updateUserState

    private val _changePasswordState =
        MutableStateFlow<ChangePasswordState>(ChangePasswordState.Idle)
    val changePasswordState: StateFlow<ChangePasswordState> = _changePasswordState

    private val _professionalCategoriesState =
        MutableStateFlow<ProfessionalCategoriesState>(ProfessionalCategoriesState.Idle)
    val professionalCategoriesState: StateFlow<ProfessionalCategoriesState> =
        _professionalCategoriesState

    // 获取用户信息（先显示本地数据，再从服务器获取最新数据）
    fun getUser(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            _userState.value = UserState.Loading

            // 1. 非强制刷新时先从本地数据库加载
            val currentUserId = context?.let { PreferencesManager.getUserId(it) }
            // This picks the cache lookup: not forced with a stored id reads that id, not forced
            // without one reads the current user, and forced skips the cache. With forceRefresh =
            // true, localUser is null, so any network failure below becomes an Error instead of
            // leaving cached data on screen.
            val localUser = if (!forceRefresh && currentUserId != null) {
                database?.userDao()?.getUserById(currentUserId)
            } else if (!forceRefresh) {
                database?.userDao()?.getCurrentUser()
            } else {
                null
            }

            // Emitting the cached user before the network call ends Loading early; a later server
            // result replaces it.
            if (localUser != null) {
                val user = UserMapper.toModel(localUser)
                _userState.value = UserState.Success(user)
            }

            // 2. 从网络获取最新数据
            try {
                val response = apiService.getUser()

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true && body.data != null) {
                        // 保存到本地数据库
                        database?.let {
                            // Storing the server copy is what lets a later non-forced getUser, or
                            // updateUser, find the user without the network.
                            it.userDao().insertUser(UserMapper.toEntity(body.data!!))
                        }

                        // 更新UI状态
                        _userState.value = UserState.Success(body.data!!)
                    } else {
                        // 如果网络请求失败但本地有数据，保持本地数据显示
                        if (localUser == null) {
                            // Errors are emitted only when nothing was shown from the cache;
                            // otherwise the cached Success stays visible.
                            _userState.value = UserState.Error(body?.message ?: "获取用户信息失败")
                        }
                    }
                } else {
                    // 如果网络请求失败但本地有数据，保持本地数据显示
                    if (localUser == null) {
                        // For example, an HTTP 500 with no cached user yields an Error that ends
                        // with 500.
                        _userState.value = UserState.Error("网络请求失败: ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                // 如果网络请求失败但本地有数据，保持本地数据显示
                if (localUser == null) {
                    // The try also covers the database insert, so a failed local save after a good
                    // response lands here too.
                    _userState.value = UserState.Error("获取用户信息失败: ${e.message}")
                }
            }
        }
    }

    // 获取专业类别列表
    fun getProfessionalCategories() {
        // No local cache is used here; the list comes only from the network.
        viewModelScope.launch {
            _professionalCategoriesState.value = ProfessionalCategoriesState.Loading

            try {
                val response = apiService.getProfessionalCategories()

                // A missing body is handled the same way as an HTTP failure.
                if (response.isSuccessful && response.body() != null) {
                    val responseBody = response.body()!!

                    // A response marked as successful but without categories is still reported as
                    // an Error.
                    if (responseBody.success && responseBody.categories != null) {
                        _professionalCategoriesState.value =
                            ProfessionalCategoriesState.Success(responseBody.categories)
                    } else {
                        _professionalCategoriesState.value =
                            ProfessionalCategoriesState.Error(responseBody.message ?: "获取专业类别失败")
                    }
                } else {
                    _professionalCategoriesState.value =
                        ProfessionalCategoriesState.Error("网络请求失败")
                }

            } catch (e: Exception) {
                _professionalCategoriesState.value =
                    ProfessionalCategoriesState.Error(e.message ?: "获取专业类别失败")
            }
        }
    }

    // 更新用户信息（先更新本地，再更新服务器）
    fun updateUser(
        lastName: String? = null,
        email: String? = null,
        phone: String? = null,
        avatarPart: MultipartBody.Part? = null,
        professionalCategoryIds: List<Int>? = null
    ) {
        // The steps are: validate, find the local user, optimistically save the edits locally,
        // send them to the server, then either keep the server data or roll back.
        viewModelScope.launch {
            _updateUserState.value = UpdateUserState.Loading

            // 验证至少修改了一项信息
            if (lastName.isNullOrBlank() && email.isNullOrBlank() && phone.isNullOrBlank() && avatarPart == null && professionalCategoryIds.isNullOrEmpty()) {
                _updateUserState.value = UpdateUserState.Error("请至少修改一项信息")
                return@launch
            }

            // 1. 先从本地数据库获取当前用户信息
            // 优先根据保存的userId查找，如果没有保存的userId则获取当前用户
            val currentUserId = context?.let { PreferencesManager.getUserId(it) }
            // The lookup order is the same as in a non-forced getUser.
            var localUser = if (currentUserId != null) {
                database?.userDao()?.getUserById(currentUserId)
            } else {
                database?.userDao()?.getCurrentUser()
            }

            // 如果本地数据库没有用户，尝试从服务器获取
            if (localUser == null) {
                // After saving the fetched user, the code reads it back with getCurrentUser rather
                // than by id. With no database this read stays null, so updateUser without a
                // context always ends at the check below.
                try {
                    val getUserResponse = apiService.getUser()
                    if (getUserResponse.isSuccessful) {
                        val getUserBody = getUserResponse.body()
                        if (getUserBody?.success == true && getUserBody.data != null) {
                            // 保存到本地数据库
                            database?.userDao()?.insertUser(
                                UserMapper.toEntity(getUserBody.data!!)
                            )

                            // 再次查询
                            localUser = database?.userDao()?.getCurrentUser()
                        }
                    }
                } catch (e: Exception) {
                    // 获取失败时返回错误
                    if (!email.isNullOrBlank()) {
                        // Only the message text depends on whether an email was passed; both
                        // branches stop the update. A non-success response does not come here; it
                        // falls through to the null check below.
                        _updateUserState.value = UpdateUserState.Error("无法获取用户信息，请先登录")
                    } else {
                        _updateUserState.value = UpdateUserState.Error("未找到用户信息，且无法从服务器获取")
                    }
                    return@launch
                }
            }

            // This is reached when there is no cached user and the server fetch gave nothing
            // usable, or when there is no database.
            if (localUser == null) {
                _updateUserState.value = UpdateUserState.Error("无法获取用户信息，请先登录")
                return@launch
            }

            // 2. 更新本地数据库中的用户信息
            // 只更新有值的字段，未传递的字段保持原值（支持部分更新）
            val updatedUser = localUser.copy(
                lastName = if (!lastName.isNullOrBlank()) lastName else localUser.lastName,
                email = if (!email.isNullOrBlank()) email else localUser.email,
                phone = if (!phone.isNullOrBlank()) phone else localUser.phone,
                updatedAt = System.currentTimeMillis() // 更新时间戳
            )
            // The local write and the UI update happen before the server call, so the user sees
            // the edit at once. localUser still holds the previous values so they can be restored.
            database?.userDao()?.updateUser(updatedUser)

            // 立即更新UI
            _userState.value = UserState.Success(UserMapper.toModel(updatedUser))

            // 3. 尝试更新服务端
            try {
                // 准备multipart请求体（仅包含非空字段）
                val lastNameRequestBody = if (!lastName.isNullOrBlank()) {
                    // Each text field becomes a text/plain body only when it has a value; fields
                    // not given stay null.
                    lastName.toRequestBody("text/plain".toMediaTypeOrNull())
                } else {
                    null
                }

                val emailRequestBody = if (!email.isNullOrBlank()) {
                    email.toRequestBody("text/plain".toMediaTypeOrNull())
                } else {
                    null
                }

                val phoneRequestBody = if (!phone.isNullOrBlank()) {
                    phone.toRequestBody("text/plain".toMediaTypeOrNull())
                } else {
                    null
                }

                val lastNamePart = lastNameRequestBody?.let {
                    // The empty filename is passed to the form-data part for every text field.
                    MultipartBody.Part.createFormData("last_name", "", it)
                }
                val emailPart = emailRequestBody?.let {
                    MultipartBody.Part.createFormData("email", "", it)
                }
                val phonePart = phoneRequestBody?.let {
                    MultipartBody.Part.createFormData("phone", "", it)
                }
                // 将专业类别ID列表转换为JSON字符串格式
                val professionalCategoryIdsRequestBody = if (professionalCategoryIds != null) {
                    // For example, listOf(3, 7) becomes [3,7]. A non-null empty list is still sent
                    // as [] when another field passed validation.
                    val jsonString = Gson().toJson(professionalCategoryIds)
                    jsonString.toRequestBody("application/json".toMediaTypeOrNull())
                } else {
                    null
                }
                val professionalCategoryIdsPart = professionalCategoryIdsRequestBody?.let {
                    MultipartBody.Part.createFormData("professional_category_ids", "", it)
                }

                val response = apiService.updateUser(
                    lastName = lastNamePart,
                    email = emailPart,
                    phone = phonePart,
                    avatar = avatarPart,
                    professionalCategoryIds = professionalCategoryIdsPart
                )

                if (response.isSuccessful) {
                    val body = response.body()
                    // On success the server data is saved and sent to both flows, replacing the
                    // optimistic local values.
                    if (body?.success == true && body.data != null) {
                        // 服务端更新成功，更新本地数据库以确保同步
                        database?.let {
                            it.userDao().insertUser(UserMapper.toEntity(body.data!!))
                        }

                        _updateUserState.value = UpdateUserState.Success(body.data!!)
                        // 更新成功后也更新UI（确保使用服务端返回的最新数据）
                        _userState.value = UserState.Success(body.data!!)
                    } else {
                        // 服务端更新失败，将原用户信息写回本地数据库并更新UI
                        database?.userDao()?.insertUser(localUser)
                        _userState.value = UserState.Success(UserMapper.toModel(localUser))

                        // All messages from every field are joined. For example, an errors map
                        // with email mapped to [taken] and phone mapped to [bad] gives "taken,
                        // bad". The map itself is also passed on so the UI can show errors per
                        // field.
                        val errorMessage = if (body?.errors != null) {
                            // 从errors Map中提取错误信息
                            body.errors.values.flatten().joinToString(", ")
                        } else {
                            body?.message ?: "更新失败"
                        }
                        _updateUserState.value = UpdateUserState.Error(
                            errorMessage,
                            body?.errors
                        )
                    }
                } else {
                    // 网络请求失败，将原用户信息写回本地数据库并更新UI
                    database?.userDao()?.insertUser(localUser)
                    _userState.value = UserState.Success(UserMapper.toModel(localUser))

                    _updateUserState.value =
                        UpdateUserState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                // 请求异常，将原用户信息写回本地数据库并更新UI
                database?.userDao()?.insertUser(localUser)
                _userState.value = UserState.Success(UserMapper.toModel(localUser))
                _updateUserState.value = UpdateUserState.Error("更新用户信息失败: ${e.message}")
            }
        }
    }

    // 修改密码
    fun changePassword(oldPassword: String, newPassword: String, newPasswordConfirm: String) {
        // The three passwords are not checked locally; matching and rules are left to the server.
        viewModelScope.launch {
            _changePasswordState.value = ChangePasswordState.Loading

            try {
                val request = ChangePasswordRequest(
                    oldPassword = oldPassword,
                    newPassword = newPassword,
                    newPasswordConfirm = newPasswordConfirm
                )
                val response = apiService.changePassword(request)

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                        // If the server sends no message, a default success text is used.
                        _changePasswordState.value =
                            ChangePasswordState.Success(body.message ?: "密码修改成功")
                    } else {
                        // The errors map is flattened in the same way as in updateUser.
                        val errorMessage = if (body?.errors != null) {
                            // 从errors Map中提取错误信息
                            body.errors.values.flatten().joinToString(", ")
                        } else {
                            body?.message ?: "修改密码失败"
                        }
                        _changePasswordState.value = ChangePasswordState.Error(
                            errorMessage,
                            body?.errors
                        )
                    }
                } else {
                    _changePasswordState.value = ChangePasswordState.Error(
                        "网络请求失败: ${response.code()}"
                    )
                }

            } catch (e: Exception) {
                _changePasswordState.value = ChangePasswordState.Error("修改密码失败: ${e.message}")
            }
        }
    }

    /**
     * This lets the UI clear an update result after showing it once, so it is not handled again.
     * userState has no matching reset.
     */
    fun resetUpdateUserState() {
        _updateUserState.value = UpdateUserState.Idle
    }

    fun resetChangePasswordState() {
        _changePasswordState.value = ChangePasswordState.Idle
    }
}
