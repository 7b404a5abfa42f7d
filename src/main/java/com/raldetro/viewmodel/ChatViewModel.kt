/*
 * Runs a one-to-one chat screen between the signed-in user and the fixed peer `chatUserId`, with
 * the local Room database as the only source of what the UI shows. `messages` watches the database
 * for the current user and peer, while server sync, text sends, image sends and the WebSocket
 * stream all write into that database and so reach the UI through it. `init` resolves the current
 * user, from the database first and then the API. Each time the resolved user id changes, it opens
 * a new WebSocket and starts a server sync. Sends insert a local message at once and swap it for
 * the server's copy on success, and every operation reports failure through the shared `error`
 * state.
 */
package com.raldetro.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raldetro.api.ApiService
import com.raldetro.api.ChatMessageData
import com.raldetro.api.SendMessageRequest
import com.raldetro.database.AppDatabase
import com.raldetro.database.UserMapper
import com.raldetro.models.User
import com.raldetro.utils.PreferencesManager
import com.raldetro.websocket.WebSocketClient
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * `chatUserId` is the peer for the whole life of this ViewModel; every fetch, send and query below
 * is scoped to it.
 */
class ChatViewModel(
    application: Application,
    internal val apiService: ApiService,
    internal val chatUserId: Int
) : AndroidViewModel(application) {
    
    // 本地数据库
    private val database = AppDatabase.getDatabase(application)
    private val userDao = database.userDao()
    internal val chatMessageDao = database.chatMessageDao()
    
    // StateFlow
    internal val _currentUser = MutableStateFlow<User?>(null)
    /**
     * Each new value here restarts the database query behind `messages`, so setting this is what
     * makes a conversation appear.
     */
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()
    
    /**
     * Holds the id for which the WebSocket and server sync were last started; comparing against it
     * stops repeated user loads from reconnecting or re-syncing for the same user, and
     * `syncMessagesFromServer` refuses to run while it is null.
     */
    private var currentUserId: Int? = null
    
    // 从本地数据库获取消息（Flow），通过 flatMapLatest 动态响应用户ID变化
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val messages: StateFlow<List<ChatMessage>> = combine(
        currentUser,
        flowOf(chatUserId)
    ) { user, chatUserId ->
        if (user != null) {
            // `combine` with the constant `flowOf(chatUserId)` only ever re-emits when
            // `currentUser` changes; `flatMapLatest` then drops the previous query's flow and
            // follows the new one, and a null user yields an empty list instead of a query.
            ChatMessagesFlow(chatMessageDao.getMessagesBetweenUsers(user.id, chatUserId))
        } else {
            // 如果用户为空，返回空流
            flowOf(emptyList<ChatMessage>())
        }
    }.flatMapLatest { it }
    .stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )
    
    /**
     * Only `syncMessagesFromServer` toggles this; sends and user loads never touch it.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    
    /**
     * Shared by all operations, so it holds whichever failure was written last; sync and send
     * calls clear it before they start.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    // 对方用户信息
    private val _otherUser = MutableStateFlow<User?>(null)
    val otherUser: StateFlow<User?> = _otherUser.asStateFlow()
    
    // WebSocket客户端
    internal var webSocketClient: WebSocketClient? = null
    /**
     * Supplies the token and base URL read when the WebSocket is built.
     */
    internal val preferencesManager = PreferencesManager(getApplication())
    
    /**
     * Starting the user load here means the WebSocket and first sync begin without any call from
     * the UI.
     */
    init {
        loadCurrentUser()
    }
    
    /**
     * Returns at once and does the work in a new coroutine; the `finally` resets `loading` even on
     * the early return when no user id is known yet.
     */
    fun syncMessagesFromServer() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            
            try {
                val userId = currentUserId
                if (userId == null) {
                    Log.w("ChatViewModel", "当前用户ID为空，无法同步消息")
                    return@launch
                }
                
                // 从服务器获取消息
                Log.d("ChatViewModel", "从服务器同步消息，chatUserId: $chatUserId")
                // The conversation is requested by the peer's id alone.
                val response = apiService.getMessages(chatUserId)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success && body.messages != null) {
                        val apiMessages = body.messages
                        Log.d("ChatViewModel", "从服务器获取到 ${apiMessages.size} 条消息，开始转换和保存")
                        
                        // 转换并保存到本地数据库（结构体映射转换）
                        // 确保即使某条消息转换失败，也不影响其他消息的处理
                        val chatMessages = try {
                            // Each message converts under its own try, so a bad entry is dropped
                            // rather than failing the batch: 10 messages with 2 that throw leave 8
                            // to save.
                            apiMessages.mapNotNull { apiMessage ->
                                try {
                                    ChatMessage.fromApiData(apiMessage)
                                } catch (e: Exception) {
                                    Log.e("ChatViewModel", "转换消息失败: ${apiMessage.id}, 错误: ${e.message}", e)
                                    // 返回null，跳过这条消息
                                    null
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("ChatViewModel", "批量转换消息失败", e)
                            emptyList<ChatMessage>()
                        }
                        
                        Log.d("ChatViewModel", "成功转换 ${chatMessages.size} 条消息")
                        
                        // Nothing is written when every conversion failed or the server sent an
                        // empty list.
                        if (chatMessages.isEmpty()) {
                            Log.w("ChatViewModel", "没有可保存的消息")
                        } else {
                            // 保存到本地数据库
                            try {
                                val entities = chatMessages.map { ChatMessage.toEntity(it) }
                                chatMessageDao.insertMessages(entities)
                                Log.d("ChatViewModel", "从服务器同步了 ${chatMessages.size} 条消息到本地数据库")
                            } catch (e: Exception) {
                                Log.e("ChatViewModel", "保存消息到本地数据库失败", e)
                                e.printStackTrace()
                                _error.value = "保存消息失败: ${e.message}"
                            }
                        }
                        
                        // 从消息的 sender 或 receiver 中提取对方用户信息
                        // 确保即使消息转换失败，也能尝试提取用户信息
                        if (apiMessages.isNotEmpty()) {
                            // The peer is read from the unconverted first message, so it still
                            // works when conversion failed; with userId 5, a first message from 5
                            // to 9 gives the receiver, id 9, and one from 9 to 5 gives the sender.
                            val firstMessage = apiMessages.first()
                            // 判断哪个是对方用户（不是当前用户的就是对方）
                            val otherUserData = if (firstMessage.sender.id != userId) {
                                firstMessage.sender
                            } else {
                                firstMessage.receiver
                            }
                            
                            val currentOtherUser = _otherUser.value
                            // The stored peer is replaced only when its id differs, so an existing
                            // object for the same id is kept even if its other fields changed.
                            if (currentOtherUser == null || currentOtherUser.id != otherUserData.id) {
                                _otherUser.value = otherUserData
                                Log.d("ChatViewModel", "从消息中提取对方用户信息: id=${otherUserData.id}, username=${otherUserData.username}")
                            }
                        }
                    } else {
                        // Covers a 2xx reply whose body is missing, flagged unsuccessful, or has
                        // no messages.
                        _error.value = body?.message ?: "获取消息失败"
                        Log.e("ChatViewModel", "获取消息失败: ${body?.message}")
                    }
                } else {
                    // Reading the error body can throw, in which case a message with the HTTP code
                    // is used; a null error body leaves `_error` null.
                    val errorBody = try {
                        response.errorBody()?.string()
                    } catch (e: Exception) {
                        "网络请求失败: ${response.code()}"
                    }
                    _error.value = errorBody
                    Log.e("ChatViewModel", "网络请求失败: ${response.code()}, $errorBody")
                }
            } catch (e: Exception) {
                // Catches exceptions from the network call or the database steps not already
                // caught above.
                _error.value = "加载消息失败: ${e.message}"
                Log.e("ChatViewModel", "加载消息异常", e)
            } finally {
                _loading.value = false
            }
        }
    }
    
    /**
     * A missing user sets an error, but blank content after trimming is dropped silently with no
     * error.
     */
    fun sendMessage(content: String) {
        viewModelScope.launch {
            val user = _currentUser.value
            if (user == null) {
                Log.w("ChatViewModel", "当前用户为空，无法发送消息")
                _error.value = "用户信息未加载，请稍后重试"
                return@launch
            }
            
            _error.value = null
            val trimmedContent = content.trim()
            
            if (trimmedContent.isEmpty()) {
                Log.w("ChatViewModel", "消息内容为空，无法发送")
                return@launch
            }
            
            Log.d("ChatViewModel", "准备发送消息: content=$trimmedContent")
            
            // 创建乐观更新的消息（立即显示在UI上）
            val optimisticMessage = ChatMessage.create(
                senderId = user.id,
                receiverId = chatUserId,
                content = trimmedContent,
                imageUrl = null
            )
            
            // 立即更新UI并保存到本地数据库
            try {
                // The local copy goes in before the network call so the message shows through
                // `messages` at once; a failed insert is only logged and the send still goes
                // ahead.
                chatMessageDao.insertMessage(ChatMessage.toEntity(optimisticMessage))
                Log.d("ChatViewModel", "消息已保存到本地数据库: ${optimisticMessage.id}")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "保存消息到本地数据库失败", e)
            }
            
            try {
                val response = apiService.sendMessage(SendMessageRequest(chatUserId, trimmedContent))
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success && body.data != null) {
                        // 更新本地消息为服务器返回的版本
                        val chatMessage = ChatMessage.fromApiData(body.data)
                        // The server copy is inserted before the local copy is deleted, so the
                        // list is never left without the message between the two writes.
                        chatMessageDao.insertMessage(ChatMessage.toEntity(chatMessage))
                        chatMessageDao.deleteMessage(optimisticMessage.id)
                        Log.d("ChatViewModel", "消息已更新到本地数据库: ${chatMessage.id}")
                    } else {
                        // On any failure path the local copy stays in the database and remains
                        // visible.
                        Log.w("ChatViewModel", "服务器返回失败，但消息已保存到本地")
                        _error.value = body?.message ?: "发送消息失败"
                    }
                } else {
                    Log.w("ChatViewModel", "网络请求失败，但消息已保存到本地")
                    _error.value = "发送消息失败: ${response.code()}"
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "发送消息异常，但消息已保存到本地", e)
                _error.value = "发送消息失败: ${e.message}"
            }
        }
    }
    
    /**
     * `_currentUser` is set before `connectWebSocket` runs because that method reads the user from
     * it; `syncUserFromApi` then refreshes the stored user even when the id did not change.
     */
    fun loadCurrentUser() {
        viewModelScope.launch {
            try {
                Log.d("ChatViewModel", "开始加载当前用户信息...")
                // 先尝试从本地数据库加载
                val localUser = userDao.getCurrentUser()
                if (localUser != null) {
                    val user = UserMapper.toModel(localUser)
                    _currentUser.value = user
                    val newUserId = user.id
                    Log.d("ChatViewModel", "从本地数据库加载用户信息: id=$newUserId, username=${user.username}")
                    
                    // WebSocket and sync start only when the id differs from the last one handled,
                    // so reloading the same user does not reconnect.
                    if (currentUserId != newUserId) {
                        currentUserId = newUserId
                        Log.d("ChatViewModel", "用户ID已更新，消息会从本地数据库自动加载")
                        
                        // 连接WebSocket
                        connectWebSocket()
                        
                        // 从服务器同步消息
                        syncMessagesFromServer()
                    }
                    
                    // 后台同步最新用户信息
                    syncUserFromApi()
                } else {
                    // 本地没有数据，从API加载
                    Log.d("ChatViewModel", "本地数据库没有用户信息，从API加载...")
                    // With no stored user the API path takes over, and it also applies the id
                    // check and starts the WebSocket and sync.
                    loadUserFromApi()
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "加载用户信息异常", e)
                e.printStackTrace()
                // A database failure falls back to the API rather than leaving the user unset.
                loadUserFromApi()
            }
        }
    }
    
    /**
     * Unlike `syncUserFromApi`, failures here set `_error`, since without a user nothing else in
     * this class can run.
     */
    private fun loadUserFromApi() {
        viewModelScope.launch {
            try {
                Log.d("ChatViewModel", "从API加载用户信息...")
                val response = apiService.getUser()
                
                Log.d("ChatViewModel", "getUser响应: isSuccessful=${response.isSuccessful}, code=${response.code()}")
                
                if (response.isSuccessful) {
                    val body = response.body()
                    Log.d("ChatViewModel", "响应体: success=${body?.success}, data=${body?.data}")
                    
                    if (body != null && body.success && body.data != null) {
                        val user = body.data
                        _currentUser.value = user
                        
                        val newUserId = user.id
                        Log.d("ChatViewModel", "从API加载用户信息成功: id=$newUserId, username=${user.username}")
                        
                        // 保存到本地数据库
                        try {
                            // Storing the user lets the next `loadCurrentUser` find it locally; a
                            // failed save is only logged and the load still completes.
                            userDao.insertUser(UserMapper.toEntity(user))
                            Log.d("ChatViewModel", "用户信息已保存到本地数据库")
                        } catch (e: Exception) {
                            Log.e("ChatViewModel", "保存用户信息到数据库失败", e)
                        }
                        
                        if (currentUserId != newUserId) {
                            currentUserId = newUserId
                            Log.d("ChatViewModel", "用户ID已更新，消息会从本地数据库自动加载")
                            connectWebSocket()
                            // 从服务器同步消息
                            viewModelScope.launch {
                                // The sync runs in its own coroutine, and the `return@launch`
                                // below skips the failure branches.
                                syncMessagesFromServer()
                            }
                        }
                        return@launch
                    } else {
                        Log.e("ChatViewModel", "用户信息加载失败: 响应体为空或失败")
                        _error.value = "无法加载用户信息，请重新登录"
                    }
                } else {
                    val errorBody = try {
                        response.errorBody()?.string()
                    } catch (e: Exception) {
                        "网络请求失败: ${response.code()}"
                    }
                    Log.e("ChatViewModel", "获取用户信息失败: code=${response.code()}, errorBody=$errorBody")
                    _error.value = "无法加载用户信息: $errorBody"
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "从API加载用户信息异常", e)
                e.printStackTrace()
                _error.value = "加载用户信息失败: ${e.message}"
            }
        }
    }
    
    /**
     * Background refresh that only logs failures and never sets `_error`; it leaves
     * `currentUserId` alone, so it never restarts the WebSocket or sync.
     */
    private fun syncUserFromApi() {
        viewModelScope.launch {
            try {
                val response = apiService.getUser()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success && body.data != null) {
                        val user = body.data
                        // The database is written before the state, so a failed insert leaves
                        // `_currentUser` unchanged.
                        userDao.insertUser(UserMapper.toEntity(user))
                        _currentUser.value = user
                        Log.d("ChatViewModel", "用户信息已同步更新")
                    }
                }
            } catch (e: Exception) {
                Log.w("ChatViewModel", "同步用户信息失败（不影响使用）", e)
            }
        }
    }
    
    /**
     * Same as `syncMessagesFromServer`, exposed under a name for UI refresh actions.
     */
    fun refreshMessages() {
        syncMessagesFromServer()
    }
    
    fun sendImages(imageUris: List<Uri>) {
        viewModelScope.launch {
            val user = _currentUser.value
            if (user == null) {
                Log.w("ChatViewModel", "当前用户为空，无法发送图片")
                _error.value = "用户信息未加载，请稍后重试"
                return@launch
            }
            
            _error.value = null
            
            Log.d("ChatViewModel", "准备发送图片，数量: ${imageUris.size}")
            
            // 发送每张图片
            for (uri in imageUris) {
                // Images upload one after another in a single coroutine; each has its own try, so
                // a failure moves on to the next image and `_error` ends up holding the last
                // failure.
                try {
                    // 读取图片数据
                    val context = getApplication<Application>().applicationContext
                    // `openInputStream` can return null, and in that case the next line skips this
                    // image without setting an error.
                    val inputStream = context.contentResolver.openInputStream(uri)
                    val imageBytes = inputStream?.readBytes() ?: continue
                    inputStream.close()
                    
                    // 创建临时文件（用于上传）
                    val tempFile = File(context.cacheDir, "image_${System.currentTimeMillis()}.jpg")
                    // The bytes are copied into the cache directory so they can be sent as a file
                    // body and shown from a local path before upload.
                    tempFile.writeBytes(imageBytes)
                    
                    // Every image is labelled `image/jpeg` whatever its source format.
                    val requestFile = tempFile.asRequestBody("image/jpeg".toMediaType())
                    val imagePart = MultipartBody.Part.createFormData("image", tempFile.name, requestFile)
                    // The peer id goes in the `receiver_id` form field alongside the `image` part.
                    val receiverIdPart = MultipartBody.Part.createFormData("receiver_id", chatUserId.toString())
                    
                    // 立即创建消息并保存到本地
                    val optimisticMessage = ChatMessage.create(
                        senderId = user.id,
                        receiverId = chatUserId,
                        imageUrl = tempFile.absolutePath // 本地路径，方便显示
                    )
                    
                    // 立即保存到本地数据库，显示消息
                    chatMessageDao.insertMessage(ChatMessage.toEntity(optimisticMessage))
                    Log.d("ChatViewModel", "图片消息已保存到本地数据库: ${optimisticMessage.id}")
                    
                    // 发送到服务器
                    Log.d("ChatViewModel", "准备发送图片到服务器: receiverId=$chatUserId, fileName=${tempFile.name}")
                    
                    // The local message was inserted above before this call, so the picture
                    // appears without waiting for the upload.
                    val response = apiService.sendImageMessage(receiverIdPart, imagePart)
                    
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null && body.success && body.data != null) {
                            // 更新本地消息为服务器返回的版本
                            val serverMessage = ChatMessage.fromApiData(body.data)
                            // As with text, the server copy is inserted before the local one is
                            // deleted.
                            chatMessageDao.insertMessage(ChatMessage.toEntity(serverMessage))
                            chatMessageDao.deleteMessage(optimisticMessage.id)
                            Log.d("ChatViewModel", "图片消息已更新到本地数据库: ${serverMessage.id}")
                            // 清理临时文件（只在本地消息删除后；失败时本地消息仍显示它）
                            tempFile.delete()
                        } else {
                            Log.w("ChatViewModel", "服务器返回失败，但图片消息已保存到本地")
                            _error.value = body?.message ?: "发送图片失败"
                        }
                    } else {
                        Log.w("ChatViewModel", "网络请求失败，但图片消息已保存到本地")
                        _error.value = "发送图片失败: ${response.code()}"
                    }
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "发送图片异常", e)
                    _error.value = "发送图片失败: ${e.message}"
                }
            }
        }
    }
    
    /**
     * 连接WebSocket
     */
    private fun connectWebSocket() {
        // Needs both a user and a token; if either is missing it returns with no error set and no
        // client created.
        viewModelScope.launch {
            try {
                val user = _currentUser.value
                if (user == null) {
                    Log.w("ChatViewModel", "当前用户为空，无法建立WebSocket连接")
                    return@launch
                }
                
                // Takes only the first value the token flow emits rather than following later
                // changes.
                val token = preferencesManager.getToken().firstOrNull()
                if (token == null) {
                    Log.w("ChatViewModel", "Token为空，无法建立WebSocket连接")
                    return@launch
                }
                
                // 关闭现有连接
                webSocketClient?.disconnect()
                
                // 创建新的WebSocket客户端
                // 与 REST 使用同一个服务器地址设置
                val wsUrl = preferencesManager.getApiBaseUrlSync() ?: ""
                // The previous client was disconnected just above, so only the newest client is
                // kept in `webSocketClient`; it uses the same base URL setting as REST.
                webSocketClient = WebSocketClient(wsUrl, token, user.id)
                
                // 监听WebSocket消息
                viewModelScope.launch {
                    // `collect` suspends until the flow ends, so it gets its own coroutine;
                    // otherwise `connect()` below would never be reached.
                    webSocketClient?.getMessageFlow()?.collect { webSocketMessage ->
                        // 将WebSocket消息转换为ChatMessage并保存到本地数据库
                        try {
                            // The socket payload is rebuilt as `ChatMessageData` so it goes
                            // through the same conversion as REST messages; a missing sender or
                            // receiver becomes id 0 with empty username and email.
                            val apiData = ChatMessageData(
                                id = webSocketMessage.id,
                                sender = User(
                                    id = webSocketMessage.sender?.id ?: 0,
                                    username = webSocketMessage.sender?.username ?: "",
                                    email = webSocketMessage.sender?.email ?: "",
                                    lastName = webSocketMessage.sender?.lastName,
                                    avatar = webSocketMessage.sender?.avatar
                                ),
                                receiver = User(
                                    id = webSocketMessage.receiver?.id ?: 0,
                                    username = webSocketMessage.receiver?.username ?: "",
                                    email = webSocketMessage.receiver?.email ?: "",
                                    lastName = webSocketMessage.receiver?.lastName,
                                    avatar = webSocketMessage.receiver?.avatar
                                ),
                                content = webSocketMessage.content,
                                imageUrl = webSocketMessage.imageUrl,
                                status = webSocketMessage.status,
                                createdAt = webSocketMessage.createdAt
                            )
                            
                            // A message that fails to convert or save is logged and skipped, and
                            // the collector keeps running for later ones.
                            val chatMessage = ChatMessage.fromApiData(apiData)
                            
                            // 保存到本地数据库
                            chatMessageDao.insertMessage(ChatMessage.toEntity(chatMessage))
                            Log.d("ChatViewModel", "WebSocket消息已保存到本地数据库: ${chatMessage.id}")
                        } catch (e: Exception) {
                            Log.e("ChatViewModel", "处理WebSocket消息失败", e)
                        }
                    }
                }
                
                // 连接WebSocket
                webSocketClient?.connect()
                Log.d("ChatViewModel", "WebSocket连接已建立，用户ID=${user.id}")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "建立WebSocket连接失败", e)
            }
        }
    }
    
    override fun onCleared() {
        // `viewModelScope` is cancelled when the ViewModel is cleared, but the socket client is
        // closed and dropped explicitly here.
        super.onCleared()
        // 清理WebSocket连接
        webSocketClient?.disconnect()
        webSocketClient = null
    }
}
