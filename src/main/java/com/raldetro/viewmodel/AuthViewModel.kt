/*
 * Drives sign-in and sign-up for the UI. Each call launches a coroutine in viewModelScope, sends
 * the request through ApiService, and publishes Idle, Loading, Success or Error through a
 * StateFlow that the screen observes. When a response carries a token, the token and user details
 * are saved to PreferencesManager before Success is emitted. If a Context was given, the user is
 * also written to the local database. Screens call the reset methods to return a flow to Idle
 * after handling a result.
 */
package com.raldetro.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.raldetro.api.ApiService
import com.raldetro.api.LoginRequest
import com.raldetro.api.RegisterRequest
import com.raldetro.database.AppDatabase
import com.raldetro.database.UserMapper
import com.raldetro.utils.PreferencesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val apiService: ApiService,
    private val preferencesManager: PreferencesManager,
    private val context: Context? = null
) : ViewModel() {
    
    /**
     * Null when no Context is passed; the database inserts below are then skipped and only the
     * preferences are updated.
     */
    private val database: AppDatabase? = context?.let { AppDatabase.getDatabase(it) }
    
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    /**
     * Observers get a read-only view, so only this class changes the login state.
     */
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()
    
    private val _registerState = MutableStateFlow<RegisterState>(RegisterState.Idle)
    val registerState: StateFlow<RegisterState> = _registerState.asStateFlow()
    
    fun login(login: String, password: String) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading
            try {
                val response = apiService.login(LoginRequest(login, password))
                if (response.isSuccessful && response.body() != null) {
                    val loginResponse = response.body()!!
                    // A 2xx response still ends in Error unless the body reports success and
                    // includes a token. A missing user only skips saving user data and yields
                    // Success(null).
                    if (loginResponse.success && loginResponse.token != null) {
                        val token = loginResponse.token // 已经在if条件中检查过，不会为null
                        preferencesManager.saveAuthToken(token)
                        loginResponse.user?.let { user ->
                            preferencesManager.saveUserInfo(user.id.toString(), user.username, user.email)
                            // 保存到数据库
                            database?.userDao()?.insertUser(UserMapper.toEntity(user))
                        }
                        _loginState.value = LoginState.Success(loginResponse.user)
                    } else {
                        _loginState.value = LoginState.Error(loginResponse.message ?: "登录失败")
                    }
                } else {
                    // Covers non-2xx codes and empty bodies alike. Unlike register, the login
                    // error body is not parsed.
                    _loginState.value = LoginState.Error("网络请求失败")
                }
            } catch (e: Exception) {
                // Catches failures from the network call and from the save steps, using the
                // exception message when one exists.
                _loginState.value = LoginState.Error(e.message ?: "登录失败")
            }
        }
    }
    
    fun register(
        username: String,
        email: String,
        lastName: String,
        phone: String,
        password: String,
        passwordConfirm: String
    ) {
        viewModelScope.launch {
            _registerState.value = RegisterState.Loading
            try {
                // Text fields are trimmed before sending, but both password fields are sent
                // exactly as typed.
                val response = apiService.register(
                    RegisterRequest(
                        username.trim(),
                        email.trim(),
                        lastName.trim(),
                        phone.trim(),
                        password,
                        passwordConfirm
                    )
                )
                if (response.isSuccessful && response.body() != null) {
                    val registerResponse = response.body()!!
                    if (registerResponse.success && registerResponse.token != null) {
                        val token = registerResponse.token // 已经在if条件中检查过，不会为null
                        preferencesManager.saveAuthToken(token)
                        registerResponse.user?.let { user ->
                            preferencesManager.saveUserInfo(user.id.toString(), user.username, user.email)
                            // 保存到数据库
                            database?.userDao()?.insertUser(UserMapper.toEntity(user))
                        }
                        _registerState.value = RegisterState.Success(registerResponse.user)
                    } else {
                        // The field errors from the body are passed along so the screen can show a
                        // message beside each field.
                        _registerState.value = RegisterState.Error(
                            registerResponse.message ?: "注册失败",
                            registerResponse.errors
                        )
                    }
                } else {
                    // 尝试解析错误响应体
                    val errorBody = response.errorBody()?.string()
                    if (errorBody != null) {
                        try {
                            val gson = Gson()
                            // A body that is not a JSON object throws here and lands in the catch
                            // below, which reports only the HTTP status code.
                            val errorJson = gson.fromJson(errorBody, JsonObject::class.java)
                            // "message" is preferred over "detail". For example, {"detail":"x"}
                            // gives "x", and a body with neither key gives the generic failure
                            // text.
                            val errorMessage = errorJson.get("message")?.asString 
                                ?: errorJson.get("detail")?.asString 
                                ?: "注册失败"
                            val errors = if (errorJson.has("errors")) {
                                val errorsObj = errorJson.getAsJsonObject("errors")
                                // Each field name maps to its list of messages, so
                                // {"errors":{"email":["taken"]}} becomes mapOf("email" to
                                // listOf("taken")). A value that is not an array throws and falls
                                // to the status-code error.
                                errorsObj.keySet().associateWith { key ->
                                    errorsObj.get(key).asJsonArray.map { it.asString }
                                }
                            } else null
                            _registerState.value = RegisterState.Error(errorMessage, errors)
                        } catch (e: Exception) {
                            _registerState.value = RegisterState.Error("注册失败: ${response.code()}", null)
                        }
                    } else {
                        // Reached when the failed response has no error body at all.
                        _registerState.value = RegisterState.Error("网络请求失败: ${response.code()}", null)
                    }
                }
            } catch (e: Exception) {
                _registerState.value = RegisterState.Error(e.message ?: "注册失败", null)
            }
        }
    }
    
    /**
     * Only resets the value and does not cancel a request in flight, whose result can later
     * replace Idle.
     */
    fun resetLoginState() {
        _loginState.value = LoginState.Idle
    }
    
    fun resetRegisterState() {
        _registerState.value = RegisterState.Idle
    }
}
