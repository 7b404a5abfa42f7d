/*
 * Backs a contacts screen with five read-only state flows: company members, friends, incoming
 * friend requests, and the results of sending a request or acting on one. Each public action
 * launches a coroutine in viewModelScope, sets its own flow to Loading, calls ApiService, and
 * turns the response into Success or Error. Users returned by member and friend lookups are also
 * written to the local database through UserDao, in a separate coroutine. Sending a request or
 * acting on one then chains into refreshing the request list. The send and action results stay in
 * place until the matching reset method is called.
 */
package com.raldetro.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.api.FriendRequestActionRequest
import com.raldetro.api.SendFriendRequestRequest
import com.raldetro.database.AppDatabase
import com.raldetro.database.UserDao
import com.raldetro.database.UserMapper
import com.raldetro.models.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * apiService comes in through the constructor, so whatever creates this view model must supply it;
 * the Application is used only to open the database for userDao.
 */
class ContactsViewModel(application: Application, private val apiService: ApiService) : AndroidViewModel(application) {
    
    // DAO实例
    private val userDao: UserDao = AppDatabase.getDatabase(application).userDao()
    
    // 同事搜索状态
    private val _companyMembersState = MutableStateFlow<CompanyMembersState>(CompanyMembersState.Idle)
    /**
     * Only this class writes the mutable backing flows; observers get the read-only views. All
     * five flows start as Idle.
     */
    val companyMembersState: StateFlow<CompanyMembersState> = _companyMembersState
    
    // 发送好友申请状态
    private val _sendFriendRequestState = MutableStateFlow<SendFriendRequestState>(SendFriendRequestState.Idle)
    val sendFriendRequestState: StateFlow<SendFriendRequestState> = _sendFriendRequestState
    
    // 好友申请列表状态
    private val _friendRequestsState = MutableStateFlow<FriendRequestsState>(FriendRequestsState.Idle)
    val friendRequestsState: StateFlow<FriendRequestsState> = _friendRequestsState
    
    // 好友列表状态
    private val _friendsState = MutableStateFlow<FriendsState>(FriendsState.Idle)
    val friendsState: StateFlow<FriendsState> = _friendsState
    
    // 处理好友申请状态
    private val _friendRequestActionState = MutableStateFlow<FriendRequestActionState>(FriendRequestActionState.Idle)
    val friendRequestActionState: StateFlow<FriendRequestActionState> = _friendRequestActionState
    
    /**
     * A null search is passed straight to the API. loadAllContactsToLocalDatabase uses this same
     * null call to fetch the full member list.
     */
    fun getCompanyMembers(search: String? = null) {
        viewModelScope.launch {
            _companyMembersState.value = CompanyMembersState.Loading
            try {
                Log.d("ContactsViewModel", "开始搜索 - search: '$search'")
                val response = apiService.getCompanyMembers(search)
                Log.d("ContactsViewModel", "收到响应 - isSuccessful: ${response.isSuccessful}, code: ${response.code()}")
                
                if (response.isSuccessful) {
                    val body = response.body()
                    Log.d("ContactsViewModel", "响应体 - body: $body, success: ${body?.success}, members: ${body?.members?.size ?: 0}")
                    
                    if (body != null && body.success) {
                        // A successful body with null members is treated as an empty list, so the
                        // state still ends as Success with zero members.
                        val members = body.members ?: emptyList()
                        Log.d("ContactsViewModel", "搜索结果 - 找到 ${members.size} 个成员")
                        if (members.isNotEmpty()) {
                            Log.d("ContactsViewModel", "第一个成员: ${members[0]}")
                        }
                        
                        // 保存用户信息到本地数据库
                        saveUsersToLocalDatabase(members.map { it.user })
                        
                        // The save above is launched, not awaited, so Success can be published
                        // while database inserts are still running.
                        _companyMembersState.value = CompanyMembersState.Success(members)
                    } else {
                        Log.e("ContactsViewModel", "搜索失败 - body: $body, message: ${body?.message}")
                        // The fallback text is used when the body is null, or when success is
                        // false and no message is given.
                        val errorMessage = body?.message ?: "获取成员列表失败"
                        _companyMembersState.value = CompanyMembersState.Error(errorMessage)
                    }
                } else {
                    // Reading the error body can throw; the catch turns that failure into text so
                    // the log line and error message can still be built.
                    val errorBody = try {
                        response.errorBody()?.string()
                    } catch (e: Exception) {
                        "无法读取错误响应: ${e.message}"
                    }
                    Log.e("ContactsViewModel", "网络请求失败 - code: ${response.code()}, error: $errorBody")
                    // For example, code 404 with error body "x" gives "网络请求失败: 404 - x"; a null
                    // error body drops the " - " part, giving "网络请求失败: 404".
                    _companyMembersState.value = CompanyMembersState.Error("网络请求失败: ${response.code()}${errorBody?.let { " - $it" } ?: ""}")
                }
            } catch (e: Exception) {
                Log.e("ContactsViewModel", "获取成员列表异常", e)
                e.printStackTrace()
                // Any exception from the call or from parsing lands here. If the exception has no
                // message, the text ends in "null".
                _companyMembersState.value = CompanyMembersState.Error("获取成员列表失败: ${e.message}")
            }
        }
    }
    
    /**
     * On success, the sent state is set first, then the target user is saved if the response
     * includes one, and then the request list is reloaded.
     */
    fun sendFriendRequest(toUserId: Int, message: String) {
        viewModelScope.launch {
            _sendFriendRequestState.value = SendFriendRequestState.Loading
            try {
                val request = SendFriendRequestRequest(toUserId, message)
                val response = apiService.sendFriendRequest(request)
                
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success) {
                        // The server message is used when present; otherwise a default
                        // confirmation is shown.
                        _sendFriendRequestState.value = SendFriendRequestState.Success(body.message ?: "好友申请已发送")
                        
                        // 保存好友申请中的用户信息到本地数据库
                        body.friendRequest?.toUser?.let { user ->
                            saveUsersToLocalDatabase(listOf(user))
                        }
                        
                        // 刷新好友申请列表
                        getFriendRequests()
                    } else {
                        // A body that is null or reports failure becomes an Error carrying the
                        // server message or a default.
                        _sendFriendRequestState.value = SendFriendRequestState.Error(body?.message ?: "发送失败")
                    }
                } else {
                    _sendFriendRequestState.value = SendFriendRequestState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                _sendFriendRequestState.value = SendFriendRequestState.Error("发送好友申请失败: ${e.message}")
            }
        }
    }
    
    /**
     * Unlike the member and friend lookups, a null friendRequests list counts as an Error rather
     * than an empty Success. Nothing from it is saved locally.
     */
    fun getFriendRequests() {
        viewModelScope.launch {
            _friendRequestsState.value = FriendRequestsState.Loading
            try {
                val response = apiService.getFriendRequests()
                
                if (response.isSuccessful) {
                    val body = response.body()
                    // The null check on friendRequests lets the next line pass a non-null list to
                    // Success.
                    if (body != null && body.success && body.friendRequests != null) {
                        val friendRequests = body.friendRequests
                        _friendRequestsState.value = FriendRequestsState.Success(friendRequests)
                    } else {
                        _friendRequestsState.value = FriendRequestsState.Error(body?.message ?: "获取好友申请失败")
                    }
                } else {
                    _friendRequestsState.value = FriendRequestsState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                _friendRequestsState.value = FriendRequestsState.Error("获取好友申请失败: ${e.message}")
            }
        }
    }
    
    /**
     * Follows the same pattern as getCompanyMembers, but saves each entry's friend field instead
     * of user.
     */
    fun getFriends(search: String? = null) {
        viewModelScope.launch {
            _friendsState.value = FriendsState.Loading
            try {
                val response = apiService.getFriends(search)
                
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success) {
                        // A null friends list becomes empty, so a successful search with no
                        // matches still yields Success(empty).
                        val friends = body.friends ?: emptyList()
                        Log.d("ContactsViewModel", "好友搜索结果 - search: $search, 找到 ${friends.size} 个好友")
                        
                        // 保存好友用户信息到本地数据库
                        saveUsersToLocalDatabase(friends.map { it.friend })
                        
                        _friendsState.value = FriendsState.Success(friends)
                    } else {
                        Log.e("ContactsViewModel", "获取好友列表失败 - message: ${body?.message}")
                        val errorMessage = body?.message ?: "获取好友列表失败"
                        _friendsState.value = FriendsState.Error(errorMessage)
                    }
                } else {
                    val errorBody = try {
                        response.errorBody()?.string()
                    } catch (e: Exception) {
                        "无法读取错误响应: ${e.message}"
                    }
                    Log.e("ContactsViewModel", "网络请求失败 - code: ${response.code()}, error: $errorBody")
                    // Builds the same "code - body" message as the member lookup.
                    _friendsState.value = FriendsState.Error("网络请求失败: ${response.code()}${errorBody?.let { " - $it" } ?: ""}")
                }
            } catch (e: Exception) {
                Log.e("ContactsViewModel", "获取好友列表异常", e)
                _friendsState.value = FriendsState.Error("获取好友列表失败: ${e.message}")
            }
        }
    }
    
    /**
     * The action string is sent unchanged. Only the exact value "accept" also reloads friends; any
     * other value reloads just the request list.
     */
    fun friendRequestAction(requestId: Int, action: String) {
        viewModelScope.launch {
            _friendRequestActionState.value = FriendRequestActionState.Loading
            try {
                val request = FriendRequestActionRequest(action)
                val response = apiService.friendRequestAction(requestId, request)
                
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success) {
                        // Success is published before the follow-up reloads start. Those reloads
                        // update their own flows independently.
                        _friendRequestActionState.value = FriendRequestActionState.Success(body.message ?: "操作成功")
                        // 刷新好友列表和申请列表
                        if (action == "accept") {
                            // Accepting a request adds a friend, so the friend list is fetched
                            // again. This also re-saves those users locally.
                            getFriends()
                        }
                        // This runs for every successful action, so the handled request's new
                        // status is shown.
                        getFriendRequests()
                    } else {
                        _friendRequestActionState.value = FriendRequestActionState.Error(body?.message ?: "操作失败")
                    }
                } else {
                    _friendRequestActionState.value = FriendRequestActionState.Error("网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                _friendRequestActionState.value = FriendRequestActionState.Error("操作失败: ${e.message}")
            }
        }
    }
    
    /**
     * Returns the send state to Idle, letting the UI treat a Success or Error as a one-time
     * result.
     */
    fun resetSendFriendRequestState() {
        _sendFriendRequestState.value = SendFriendRequestState.Idle
    }
    
    /**
     * Does the same for the accept/other action result flow.
     */
    fun resetFriendRequestActionState() {
        _friendRequestActionState.value = FriendRequestActionState.Idle
    }
    
    /**
     * 保存用户信息到本地数据库
     */
    private fun saveUsersToLocalDatabase(users: List<User>) {
        // Runs in its own coroutine, so callers continue right away. If an insert throws, the
        // remaining users are skipped, earlier inserts stay, and the error is only logged.
        viewModelScope.launch {
            try {
                users.forEach { user ->
                    val userEntity = UserMapper.toEntity(user)
                    // Users are inserted one at a time, in list order.
                    userDao.insertUser(userEntity)
                    Log.d("ContactsViewModel", "已保存用户到本地数据库: ${user.username} (ID: ${user.id})")
                }
                // This line is reached only when every insert succeeded, so the count equals the
                // list size.
                Log.d("ContactsViewModel", "共保存 ${users.size} 个用户到本地数据库")
            } catch (e: Exception) {
                Log.e("ContactsViewModel", "保存用户到本地数据库失败", e)
            }
        }
    }
    
    /**
     * 加载所有联系人信息到本地数据库
     * 包括公司成员和好友
     */
    fun loadAllContactsToLocalDatabase() {
        // Makes two API calls in sequence and updates none of the state flows. A failed response
        // is skipped silently, but a thrown exception stops the friends step too.
        viewModelScope.launch {
            try {
                Log.d("ContactsViewModel", "开始加载所有联系人信息到本地数据库...")
                
                // 1. 加载公司成员列表
                val companyMembersResponse = apiService.getCompanyMembers(null)
                // A non-success response for members skips saving; the friends request still runs.
                if (companyMembersResponse.isSuccessful) {
                    val companyMembersBody = companyMembersResponse.body()
                    if (companyMembersBody != null && companyMembersBody.success) {
                        val members = companyMembersBody.members ?: emptyList()
                        saveUsersToLocalDatabase(members.map { it.user })
                        Log.d("ContactsViewModel", "已加载 ${members.size} 个公司成员到本地数据库")
                    }
                }
                
                // 2. 加载好友列表
                val friendsResponse = apiService.getFriends(null)
                // Friends are saved even when the member step saved nothing.
                if (friendsResponse.isSuccessful) {
                    val friendsBody = friendsResponse.body()
                    if (friendsBody != null && friendsBody.success) {
                        val friends = friendsBody.friends ?: emptyList()
                        saveUsersToLocalDatabase(friends.map { it.friend })
                        Log.d("ContactsViewModel", "已加载 ${friends.size} 个好友到本地数据库")
                    }
                }
                
                // Logged after both saves are launched, so their inserts may not have finished
                // yet.
                Log.d("ContactsViewModel", "所有联系人信息加载完成")
            } catch (e: Exception) {
                Log.e("ContactsViewModel", "加载联系人信息到本地数据库失败", e)
            }
        }
    }
}
