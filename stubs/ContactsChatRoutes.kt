// 应用服务器替身的一部分：联系人（好友、企业成员、好友申请）、消息与聊天 WebSocket（ws/chat/<userId>/?token=…）。
package com.raldetro.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

internal class Friendship(val id: Int, val a: Int, val b: Int, val createdAt: String) {
    fun other(me: Int) = if (a == me) b else a
}

internal class FriendRequest(val id: Int, val from: Int, val to: Int, val message: String, val createdAt: String) {
    var status = "pending"
}

internal class Message(val id: Int, val sender: Int, val receiver: Int, val content: String?, val imageUrl: String?, val createdAt: String) {
    var status = "sent"
    var readAt: String? = null
}

internal class ChatData {
    val friendships = linkedMapOf<Int, Friendship>()
    val requests = linkedMapOf<Int, FriendRequest>()
    val messages = linkedMapOf<Int, Message>()
}

private fun User.matches(search: String?) = search.isNullOrBlank() ||
    listOf(username, lastName, email, phone).any { it.contains(search.trim(), true) }

private fun StubServer.requestJson(r: FriendRequest) = linkedMapOf(
    "id" to r.id, "from_user" to userJson(users[r.from]!!), "to_user" to userJson(users[r.to]!!),
    "message" to r.message, "status" to r.status, "created_at" to r.createdAt
)

/** The JSON of one message: the REST item and, unchanged, the socket frame. */
private fun StubServer.messageJson(m: Message) = linkedMapOf(
    "id" to m.id.toString(), "sender" to userJson(users[m.sender]!!), "receiver" to userJson(users[m.receiver]!!),
    "content" to m.content, "image_url" to m.imageUrl, "status" to m.status, "created_at" to m.createdAt, "read_at" to m.readAt
)

private fun Call.send(receiverId: Int?, content: String?, imageUrl: String?): Any {
    val to = s.users.find(receiverId, "接收人")
    val m = Message(s.nextId(), me.id, to.id, content, imageUrl, now()).also { s.chat.messages[it.id] = it }
    val json = s.messageJson(m)
    s.push(to.id, s.gson.toJson(json))
    return ok("message" to "发送成功", "data" to json)
}

private fun StubServer.socketListener(userId: Int) = object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        synchronized(this@socketListener) { sockets.getOrPut(userId) { mutableListOf() } += webSocket }
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        drop(webSocket); webSocket.close(1000, null)
    }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    private fun drop(ws: WebSocket) = synchronized(this@socketListener) { sockets[userId]?.remove(ws); Unit }
}

internal fun StubServer.contactsChatRoutes() {
    route("GET", "api/contacts/friends/") {
        ok("friends" to chat.friendships.values.filter { it.a == me.id || it.b == me.id }
            .map { it to users[it.other(me.id)]!! }.filter { it.second.matches(q("search")) }
            .map { (f, u) -> linkedMapOf("id" to f.id, "friend" to userJson(u), "created_at" to f.createdAt) })
    }
    route("GET", "api/contacts/company-members/") {
        val c = company
        ok("members" to members(c.id).filter { it !== me && it.matches(q("search")) }.map {
            linkedMapOf("id" to it.id, "user" to userJson(it), "company_name" to c.name, "role" to it.role,
                "status" to it.status, "joined_at" to it.joinedAt)
        })
    }
    route("GET", "api/contacts/friend-requests/list/") {
        ok("friend_requests" to chat.requests.values.filter { it.to == me.id || it.from == me.id }
            .sortedByDescending { it.id }.map { requestJson(it) })
    }
    route("POST", "api/contacts/friend-requests/") {
        val to = users.find(int("to_user_id"), "用户")
        if (to === me) throw Fail("不能添加自己为好友")
        if (chat.friendships.values.any { it.other(me.id) == to.id && (it.a == me.id || it.b == me.id) }) throw Fail("你们已经是好友")
        if (chat.requests.values.any { it.from == me.id && it.to == to.id && it.status == "pending" }) throw Fail("已发送过好友申请")
        val r = FriendRequest(nextId(), me.id, to.id, str("message").orEmpty(), now()).also { chat.requests[it.id] = it }
        ok("message" to "好友申请已发送", "friend_request" to requestJson(r))
    }
    route("POST", "api/contacts/friend-requests/*/action/") {
        val r = chat.requests.find(id(), "好友申请") { it.to == me.id }
        if (r.status != "pending") throw Fail("该申请已处理")
        when (str("action")) {
            "accept" -> {
                r.status = "accepted"
                nextId().let { chat.friendships[it] = Friendship(it, r.from, r.to, now()) }
            }
            "reject" -> r.status = "rejected"
            else -> throw Fail("无效的操作")
        }
        ok("message" to if (r.status == "accepted") "已同意好友申请" else "已拒绝好友申请")
    }

    route("GET", "api/messages/") {
        val other = q("user_id")?.toIntOrNull()
        ok("messages" to chat.messages.values.filter {
            (it.sender == me.id && it.receiver == other) || (it.sender == other && it.receiver == me.id)
        }.map { messageJson(it) })
    }
    route("POST", "api/messages/send/") {
        send(int("receiver_id"), need("content", "消息内容"), null)
    }
    route("POST", "api/messages/send-image/") {
        val image = file("image") ?: throw Fail("请选择图片")
        send(text("receiver_id")?.trim()?.toIntOrNull(), null, saveFile(image))
    }
    route("POST", "api/messages/*/read/") {
        val m = chat.messages.find(id(), "消息") { it.receiver == me.id }
        if (m.readAt == null) { m.status = "read"; m.readAt = now() }
        ok("message" to "已读")
    }

    route("GET", "ws/chat/*/", public = true) {
        if (q("token")?.let { tokens[it] } != id()) throw Fail("无效的令牌", 401)
        MockResponse().withWebSocketUpgrade(socketListener(id()))
    }
}
