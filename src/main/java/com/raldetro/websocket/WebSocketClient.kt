package com.raldetro.websocket

import android.util.Log
import com.google.gson.Gson
import com.raldetro.api.ChatMessageData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 聊天 WebSocket 客户端
 * url is the server's base URL (http or https); the socket is opened at ws/chat/<userId>/ on it,
 * with the token as a query parameter. Each text frame is one message in the REST shape.
 */
class WebSocketClient(
    private val url: String,
    private val token: String,
    private val userId: Int
) {
    private val client = OkHttpClient()
    private val gson = Gson()
    private var webSocket: WebSocket? = null

    /** Hot: a collector that starts before connect() sees every frame that arrives after it. */
    private val _receivedMessages = MutableSharedFlow<ChatMessageData?>(extraBufferCapacity = 64)
    val receivedMessages: Flow<ChatMessageData?> = _receivedMessages

    fun getMessageFlow(): Flow<ChatMessageData> = _receivedMessages.filterNotNull()

    fun connect() {
        val request = Request.Builder()
            .url("${url.trimEnd('/')}/ws/chat/$userId/?token=$token")
            .build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // A frame that does not parse arrives as null.
                val message = try {
                    gson.fromJson(text, ChatMessageData::class.java)
                } catch (e: Exception) {
                    null
                }
                _receivedMessages.tryEmit(message)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("WebSocketClient", "WebSocket连接失败", t)
            }
        })
    }

    fun disconnect() {
        webSocket?.close(1000, null)
        webSocket = null
    }
}
