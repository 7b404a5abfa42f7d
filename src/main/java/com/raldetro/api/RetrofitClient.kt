/*
 * Builds Retrofit API services on OkHttp clients that log traffic, attach a stored auth token and
 * retry a failed connection once on a fallback base URL. The base URL and token are read from
 * PreferencesManager through runBlocking, so these calls block the calling thread, including
 * OkHttp's own threads inside interceptors. A request passes through the request logger, then the
 * connection-error handler, then the auth interceptor, then the header logger. Switching address
 * only persists a new base URL, so later calls to createApiService pick it up, while the
 * interceptor rewrites the URL of the request that failed.
 */
package com.raldetro.api

import com.raldetro.utils.PreferencesManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit客户端单例
 * 配置网络请求和自动添加认证token
 * 支持主地址和备用地址自动切换
 */
object RetrofitClient {
    /**
     * 主地址
     */
    private const val PRIMARY_BASE_URL = ""

    /**
     * 备用地址（主地址连不上时使用）
     */
    private const val FALLBACK_BASE_URL = "http://192.168.0.249:8000/"

    /**
     * 获取当前使用的基础URL
     * 优先读取保存的地址，否则使用主地址
     */
    private fun getCurrentBaseUrl(preferencesManager: PreferencesManager? = null): String {
        // With no manager there is nothing saved to read, so the primary address is used.
        if (preferencesManager != null) {
            try {
                // A null saved URL also falls back to the primary address; an exception is logged
                // below and then falls through to the same primary return.
                return kotlinx.coroutines.runBlocking {
                    preferencesManager.getApiBaseUrlSync() ?: PRIMARY_BASE_URL
                }
            } catch (e: Exception) {
                // 如果获取失败，使用主地址
                android.util.Log.w("RetrofitClient", "获取保存的API地址失败，使用主地址", e)
            }
        }
        return PRIMARY_BASE_URL
    }

    /**
     * 切换到备用地址
     */
    fun switchToFallbackUrl(preferencesManager: PreferencesManager?) {
        // A null manager makes this a no-op; a failed save is only logged, so callers cannot tell
        // whether the switch was persisted.
        if (preferencesManager != null) {
            kotlinx.coroutines.runBlocking {
                try {
                    // Only the stored preference changes; services already built keep the base URL
                    // they were created with.
                    preferencesManager.saveApiBaseUrl(FALLBACK_BASE_URL)
                    android.util.Log.i("RetrofitClient", "已切换到备用地址: $FALLBACK_BASE_URL")
                } catch (e: Exception) {
                    android.util.Log.e("RetrofitClient", "保存备用地址失败", e)
                }
            }
        }
    }

    /**
     * 切换到主地址
     */
    fun resetToPrimaryUrl(preferencesManager: PreferencesManager?) {
        // Mirrors switchToFallbackUrl: null manager does nothing and a save failure is logged, not
        // thrown.
        if (preferencesManager != null) {
            kotlinx.coroutines.runBlocking {
                try {
                    preferencesManager.saveApiBaseUrl(PRIMARY_BASE_URL)
                    android.util.Log.i("RetrofitClient", "")
                } catch (e: Exception) {
                    android.util.Log.e("RetrofitClient", "保存主地址失败", e)
                }
            }
        }
    }

    /**
     * 构建完整URL
     * 如果url已经是完整URL，直接返回；否则拼接当前有效的基础URL
     */
    fun getFullUrl(url: String?, preferencesManager: PreferencesManager? = null): String? {
        // Null, empty or whitespace-only input yields null rather than a bare base URL.
        if (url.isNullOrBlank()) return null

        // Absolute URLs pass through untouched, even if they point at neither configured address.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url
        }

        val baseUrl = getCurrentBaseUrl(preferencesManager).trimEnd(*charArrayOf())
        val path = url.trimStart(*charArrayOf())
        // For example, "media/a.jpg" becomes the current base URL, a slash, then "media/a.jpg".
        return "$baseUrl/$path"
    }

    /**
     * 创建带认证拦截器的OkHttpClient
     * @param preferencesManager 用于获取token和切换地址（可选，如果为null则不添加认证头）
     */
    private fun createOkHttpClient(preferencesManager: PreferencesManager? = null): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // HEADERS level logs request and response headers but no bodies; the Authorization
            // value is masked in that output.
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
        }

        // 请求日志拦截器 - 记录每次请求
        val requestLogInterceptor = Interceptor { chain ->
            val originalRequest = chain.request()

            // 记录请求信息
            android.util.Log.d("RetrofitClient", "========== HTTP 请求 ==========")
            android.util.Log.d("RetrofitClient", "URL: ${originalRequest.url}")
            android.util.Log.d("RetrofitClient", "Method: ${originalRequest.method}")
            android.util.Log.d("RetrofitClient", "Headers:")
            // This interceptor runs outermost, so it sees the request before authInterceptor adds
            // the Authorization header.
            originalRequest.headers.forEach { (name, value) ->
                android.util.Log.d("RetrofitClient", "  $name: $value")
            }

            // 记录请求体大小（如果有）
            if (originalRequest.method == "POST" || originalRequest.method == "PUT") {
                originalRequest.body?.let { body ->
                    try {
                        // OkHttp reports -1 here when the body length is not known in advance.
                        val bodyLength = body.contentLength()
                        android.util.Log.d("RetrofitClient", "Request Body: $bodyLength bytes")
                    } catch (e: Exception) {
                        android.util.Log.w("RetrofitClient", "无法读取请求体", e)
                    }
                }
            }

            // Exceptions from downstream, including a rethrown fallback failure, propagate out of
            // this call with no response logged.
            val response = chain.proceed(originalRequest)

            // 记录响应信息
            android.util.Log.d("RetrofitClient", "========== HTTP 响应 ==========")
            android.util.Log.d("RetrofitClient", "Status Code: ${response.code}")
            android.util.Log.d("RetrofitClient", "Response Message: ${response.message}")
            android.util.Log.d("RetrofitClient", "Response Headers:")
            response.headers.forEach { (name, value) ->
                android.util.Log.d("RetrofitClient", "  $name: $value")
            }
            android.util.Log.d("RetrofitClient", "================================")

            response
        }

        // 认证拦截器 - 自动添加Token
        val authInterceptor = Interceptor { chain ->
            val originalRequest = chain.request()
            val requestUrl = originalRequest.url.toString()

            // 登录、注册等公开接口不需要token
            val publicEndpoints = listOf("/api/auth/login/", "/api/auth/register/", "/api/companies/search/", "/api/health/")
            // Matching is a substring test on the whole URL, so a path containing any of these
            // fragments anywhere counts as public.
            val isPublicEndpoint = publicEndpoints.any { requestUrl.contains(it) }

            // 从PreferencesManager获取token
            val token = if (preferencesManager != null) {
                try {
                    // The token is read again on every request, so a token saved or cleared after
                    // the client is built takes effect on the next call.
                    kotlinx.coroutines.runBlocking {
                        preferencesManager.getAuthTokenSync()
                    }
                } catch (e: Exception) {
                    android.util.Log.e("RetrofitClient", "", e)
                    null
                }
            } else {
                null
            }

            android.util.Log.d("RetrofitClient", "Token: ${if (token != null) "" else ""}")

            // 在请求头中添加Token
            val newRequest = if (token != null) {
                // header() replaces any Authorization header the caller already set, rather than
                // adding a second one.
                originalRequest.newBuilder()
                    .header("Authorization", "Token $token")
                    .build()
            } else {
                // A missing token never blocks the request; it is sent without the header and only
                // non-public endpoints get a warning.
                if (!isPublicEndpoint) {
                    android.util.Log.w("RetrofitClient", "警告：未找到token，请求可能失败 ($requestUrl)")
                }
                originalRequest
            }

            chain.proceed(newRequest)
        }

        // 连接错误拦截器 - 自动处理主地址失败时切换到备用地址
        val connectionErrorInterceptor = Interceptor { chain ->
            val originalRequest = chain.request()
            val originalUrl = originalRequest.url.toString()
            var currentRequest = originalRequest

            try {
                // A successful response is returned as-is; only a thrown exception enters the
                // fallback logic, not an HTTP error status.
                chain.proceed(currentRequest)
            } catch (e: Exception) {
                // 检查是否是连接错误
                if (preferencesManager != null && isConnectionError(e)) {
                    // An https request is never retried on a plain-http fallback.
                    val isUsingPrimary = getCurrentBaseUrl(preferencesManager) == PRIMARY_BASE_URL &&
                        originalUrl.contains(PRIMARY_BASE_URL.trimEnd(*charArrayOf())) &&
                        !(originalRequest.isHttps && !FALLBACK_BASE_URL.startsWith("https://"))

                    // When this is false the original exception is rethrown, so an error that
                    // occurs while already on the fallback is not retried again.
                    if (isUsingPrimary) {
                        android.util.Log.w("RetrofitClient", "主地址连接失败，切换到备用地址", e)
                        // The fallback is persisted before retrying, so later services built by
                        // createApiService start on the fallback address.
                        switchToFallbackUrl(preferencesManager)

                        // 重试请求（使用新的URL）
                        val newUrl = originalUrl.replace(
                            PRIMARY_BASE_URL.trimEnd(*charArrayOf()),
                            FALLBACK_BASE_URL.trimEnd(*charArrayOf())
                        )
                        // Only the URL changes; method, headers and body are copied from the
                        // original request by newBuilder().
                        currentRequest = originalRequest.newBuilder()
                            .url(newUrl)
                            .build()

                        try {
                            // This retry goes down the chain through authInterceptor again, so the
                            // token is re-attached to the rewritten request; there is exactly one
                            // retry.
                            chain.proceed(currentRequest)
                        } catch (fallbackError: Exception) {
                            android.util.Log.e("RetrofitClient", "备用地址也连接失败", fallbackError)
                            throw fallbackError
                        }
                    } else {
                        throw e
                    }
                } else {
                    throw e
                }
            }
        }

        // OkHttp runs application interceptors in the order added, which is what places the
        // connection handler outside the auth interceptor.
        return OkHttpClient.Builder()
            .addInterceptor(requestLogInterceptor) // 请求日志拦截器（最先执行）
            .addInterceptor(connectionErrorInterceptor) // 连接错误拦截器（在认证之前）
            .addInterceptor(authInterceptor) // 认证拦截器
            .addInterceptor(loggingInterceptor) // 日志拦截器（最后执行）
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 判断是否是连接错误
     */
    private fun isConnectionError(e: Exception): Boolean {
        // SocketTimeoutException is checked by type before anything else, so read timeouts as well
        // as connect timeouts count as connection errors.
        return when (e) {
            is java.net.UnknownHostException,
            is java.net.ConnectException,
            is java.net.SocketTimeoutException,
            is java.net.SocketException -> true
            is javax.net.ssl.SSLException -> false
            else -> e.message?.let { msg ->
                msg.contains("Unable to resolve host", ignoreCase = true) ||
                msg.contains("Connection refused", ignoreCase = true) ||
                msg.contains("Connection timed out", ignoreCase = true) ||
                msg.contains("Network is unreachable", ignoreCase = true)
            } ?: false
        }
    }

    /**
     * 创建API服务实例
     * 每次调用都会使用当前有效的baseUrl（主地址或备用地址）
     * @param preferencesManager 用于获取token（可选）
     */
    fun createApiService(preferencesManager: PreferencesManager? = null): ApiService {
        // The base URL is fixed when the Retrofit instance is built, so a service keeps this
        // address even after a later switch.
        val baseUrl = getCurrentBaseUrl(preferencesManager)
        android.util.Log.d("RetrofitClient", "$baseUrl")
        // Every call builds a new OkHttpClient, so services do not share a connection pool or
        // dispatcher.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createOkHttpClient(preferencesManager))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
