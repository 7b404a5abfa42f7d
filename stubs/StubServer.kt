// 应用服务器的本地替身（stand-in for the app's server）：内存存储，127.0.0.1 上的 REST 接口与聊天 WebSocket。
package com.raldetro.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger

/**
 * 服务器替身：start() 在 127.0.0.1 的空闲端口上启动，返回 "http://127.0.0.1:PORT/"。
 * 所有数据都在内存中；各业务区的接口见同目录的 *Routes.kt。
 */
class StubServer {
    private val server = MockWebServer()
    private val quietLog = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    private val routes = mutableListOf<Route>()
    private val media = mutableMapOf<String, Pair<String, ByteArray>>()
    private var lastId = 0
    internal val gson: Gson = GsonBuilder().serializeNulls().create()
    internal var base = ""
    /** Tests' hook on each answer: [answer] runs the route; the hook may slow, replace or skip it. */
    internal var tweak: (RecordedRequest, answer: () -> MockResponse) -> MockResponse = { _, answer -> answer() }

    internal val users = linkedMapOf<Int, User>()
    internal val tokens = mutableMapOf<String, Int>()
    internal val companies = linkedMapOf<Int, Company>()
    internal val sockets = mutableMapOf<Int, MutableList<WebSocket>>()
    internal val sys = SystemData(this)
    internal val eq = EquipmentData()
    internal val sup = SupervisionData(this)
    internal val chat = ChatData()
    internal val forum = ForumData()

    /** Starts on [port] of 127.0.0.1 (0 picks a free one) and returns the base URL. */
    fun start(): String {
        authCompanyRoutes()
        systemRoutes()
        equipmentRoutes()
        supervisionRoutes()
        contactsChatRoutes()
        forumFeedRoutes()
        route("GET", "media/$", public = true) {
            val (type, bytes) = media[params[0]] ?: throw Fail("文件不存在", 404)
            MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = tweak(request) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "http://127.0.0.1:${server.port}/"
        return base
    }

    fun shutdown() {
        synchronized(this) { sockets.values.flatten().forEach { it.close(1001, null) }; sockets.clear() }
        server.shutdown()
    }

    internal fun nextId() = ++lastId

    /** `*` in a pattern matches a numeric id, `$` any one path segment. */
    internal fun route(method: String, pattern: String, public: Boolean = false, handler: Call.() -> Any) {
        val regex = Regex(pattern.replace("*", "(\\d+)").replace("$", "([^/]+)"))
        routes += Route(method, regex, public, handler)
    }

    private fun handle(req: RecordedRequest): MockResponse = synchronized(this) {
        val url = req.requestUrl ?: return json(400, mapOf("success" to false, "message" to "请求无效"))
        val path = url.encodedPath.removePrefix("/")
        val route = routes.firstOrNull { it.method == req.method && it.regex.matches(path) }
            ?: return json(404, mapOf("success" to false, "message" to "接口不存在"))
        try {
            val token = req.getHeader("Authorization")?.removePrefix("Token ")?.trim()
            val user = token?.let { tokens[it] }?.let { users[it] }
            if (!route.public && user == null) throw Fail("未登录或登录已过期", 401)
            val params = route.regex.matchEntire(path)!!.groupValues.drop(1)
            val out = route.handler(Call(this, req, url, params, user, token))
            out as? MockResponse ?: json(200, out)
        } catch (f: Fail) {
            json(f.code, linkedMapOf<String, Any?>("success" to false, "message" to f.message).apply { f.errors?.let { put("errors", it) } })
        } catch (e: Exception) {
            json(500, mapOf("success" to false, "message" to "服务器错误: $e"))
        }
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    /** Keeps an uploaded file and returns the absolute URL it is served at. */
    internal fun saveFile(p: Part) = saveBytes(p.fileName ?: p.name, p.type ?: "application/octet-stream", p.bytes)

    internal fun saveBytes(fileName: String, type: String, bytes: ByteArray): String {
        val name = UUID.randomUUID().toString().take(8) + "_" + fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        media[name] = type to bytes
        return "${base}media/$name"
    }

    /** Sends one text frame to every open chat socket of a user. */
    internal fun push(userId: Int, text: String) = sockets[userId]?.forEach { it.send(text) }

    internal fun issueToken(u: User) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.id }

    internal fun members(companyId: Int) = users.values.filter { it.companyId == companyId }
}

internal class Route(val method: String, val regex: Regex, val public: Boolean, val handler: Call.() -> Any)

/** A refused call, answered as {"success":false,"message":…,"errors":…} with HTTP [code]. */
internal class Fail(message: String, val code: Int = 200, val errors: Map<String, List<String>>? = null) : Exception(message)

/** One multipart part; text parts are read through [text]. */
internal class Part(val name: String, val fileName: String?, val type: String?, val bytes: ByteArray) {
    val text get() = bytes.toString(Charsets.UTF_8)
}

internal class User(val id: Int, val username: String, var email: String, var lastName: String, var phone: String, var password: String) {
    var avatar: String? = null
    var profCats = listOf<Int>()
    var companyId: Int? = null
    var role = "member"
    var status = "active"
    var joinedAt: String? = null
    val displayName get() = lastName.ifBlank { username }
}

internal class Company(
    val id: Int, val name: String, val description: String?, val address: String?,
    val phone: String?, val email: String?, val website: String?
)

/** The request as a handler sees it: path ids, query, JSON body, multipart parts and the signed-in user. */
internal class Call(
    val s: StubServer, val req: RecordedRequest, val url: HttpUrl,
    val params: List<String>, val user: User?, val token: String?
) {
    private val type = req.getHeader("Content-Type").orEmpty()
    val body: JsonObject by lazy {
        if (req.bodySize <= 0 || type.startsWith("multipart")) JsonObject()
        else try { JsonParser.parseString(req.body.clone().readUtf8()).asJsonObject } catch (e: Exception) { throw Fail("请求格式错误", 400) }
    }
    val parts: List<Part> by lazy { readParts() }
    val me get() = user!!
    val company: Company get() = s.companies[me.companyId] ?: throw Fail("请先创建或加入企业")

    fun id(i: Int = 0) = params[i].toInt()
    fun q(k: String) = url.queryParameter(k)
    fun has(k: String) = body.has(k) && !body.get(k).isJsonNull
    fun str(k: String): String? = if (has(k)) body.get(k).let { if (it.isJsonPrimitive) it.asString else it.toString() } else null
    fun int(k: String): Int? = str(k)?.toDoubleOrNull()?.toInt()
    fun need(k: String, label: String) = str(k)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail("${label}不能为空")
    fun text(k: String) = parts.firstOrNull { it.name == k }?.text
    fun file(k: String) = parts.firstOrNull { it.name == k && it.fileName != null && it.bytes.isNotEmpty() }
    fun files(k: String) = parts.filter { it.name == k && it.fileName != null }

    private fun readParts(): List<Part> {
        val boundary = type.toMediaTypeOrNull()?.parameter("boundary") ?: return emptyList()
        val out = mutableListOf<Part>()
        MultipartReader(req.body.clone(), boundary).use { reader ->
            while (true) {
                val p = reader.nextPart() ?: break
                val cd = p.headers["Content-Disposition"].orEmpty()
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1).orEmpty()
                val file = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                out += Part(name, file, p.headers["Content-Type"], p.body.readByteArray())
            }
        }
        return out
    }
}

/** A row that belongs to one company. */
internal interface Owned { val companyId: Int }

/** The signed-in user's company's rows; refused when the user has no company. */
internal fun <T : Owned> Call.ours(rows: Map<Int, T>): List<T> = company.id.let { cid -> rows.values.filter { it.companyId == cid } }
internal fun <T : Owned> Call.ours(rows: Map<Int, T>, id: Int?, what: String): T = company.id.let { cid -> rows.find(id, what) { it.companyId == cid } }

internal fun ok(vararg pairs: Pair<String, Any?>) = linkedMapOf<String, Any?>("success" to true).apply { putAll(pairs) }

/** Looks up [id], answering 404 when it is missing or [belongs] refuses it (e.g. another company's row). */
internal fun <T> Map<Int, T>.find(id: Int?, what: String, belongs: (T) -> Boolean = { true }): T =
    this[id]?.takeIf(belongs) ?: throw Fail("${what}不存在", 404)

private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
internal fun now(): String = LocalDateTime.now().format(TIME)
internal fun today(): String = LocalDate.now().toString()
internal fun display(time: String?) = time?.replace('T', ' ')?.take(16)
internal fun checkDate(d: String?, label: String) = d?.also {
    try { LocalDate.parse(it) } catch (e: Exception) { throw Fail("${label}格式应为 yyyy-MM-dd") }
}
