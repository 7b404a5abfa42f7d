/*
 * Exercises the data layer directly under Robolectric, without launching an activity: the Room
 * DAOs, the stored settings, the chat WebSocket client against a MockWebServer, chat time parsing,
 * and three view models against a StubServer. clear runs before every test and empties all tables
 * and the stored sign-in, so tests share no rows. The view model tests first sign a user up with
 * signUp, which also points the settings at the server. They then pump the main looper with await
 * until a state appears, and slowAnswersTo holds back chosen answers so that a stale reply lands
 * after a newer request.
 */
package com.raldetro

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.raldetro.api.ApiService
import com.raldetro.api.ChatMessageData
import com.raldetro.api.CreateCompanyRequest
import com.raldetro.api.CreateEquipmentRequest
import com.raldetro.api.CreateUnitRequest
import com.raldetro.api.RegisterRequest
import com.raldetro.api.RetrofitClient
import com.raldetro.database.AppDatabase
import com.raldetro.database.ChatMessageEntity
import com.raldetro.database.EquipmentCategoryEntity
import com.raldetro.database.UserMapper
import com.raldetro.models.User
import com.raldetro.stubs.StubServer
import com.raldetro.utils.DateUtils
import com.raldetro.utils.PreferencesManager
import com.raldetro.viewmodel.ChatMessage
import com.raldetro.viewmodel.EquipmentChildrenState
import com.raldetro.viewmodel.EquipmentViewModel
import com.raldetro.viewmodel.ServiceCompanySearchState
import com.raldetro.viewmodel.ServiceCompanyViewModel
import com.raldetro.viewmodel.UnitOperationState
import com.raldetro.viewmodel.UnitsState
import com.raldetro.viewmodel.UnitsViewModel
import com.raldetro.websocket.WebSocketClient
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.yield
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** The local store, settings, chat socket and a view model on a local server, as the app uses them. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One database for the whole class, taken from the application context; clear wipes it instead
     * of building a new one.
     */
    private val db = AppDatabase.getDatabase(context)
    private val prefs = PreferencesManager(context)

    @Before
    fun clear() = runBlocking { kotlin.concurrent.thread { db.clearAllTables() }.join(); prefs.clearAuth() }

    private fun user(id: Int, name: String) = User(id, name, "$name@example.com", name)

    @Test
    fun userUpsertAndCurrentUserIsTheSignedInOne() = runBlocking {
        db.userDao().insertUser(UserMapper.toEntity(user(1, "me")))
        // Same id 1 again: the insert replaces the first row, so the later lookup sees Renamed.
        db.userDao().insertUser(UserMapper.toEntity(user(1, "me").copy(lastName = "Renamed")))
        db.userDao().insertUser(UserMapper.toEntity(user(2, "contact")))
        // No user id is saved in the settings yet, so neither of the two rows counts as current.
        assertNull(db.userDao().getCurrentUser())
        // Saving id "1" makes row 1 the current user; the id is stored as a string and read back
        // as a number.
        prefs.saveUserInfo("1", "me", "me@example.com")
        assertEquals("Renamed", UserMapper.toModel(db.userDao().getCurrentUser()!!).lastName)
    }

    @Test
    fun chatMessagesOfOneConversationInBothDirections() = runBlocking {
        val dao = db.chatMessageDao()
        fun msg(id: String, from: Int, to: Int, time: Long) = ChatMessageEntity(id, from, to, id, null, time, "")
        dao.insertMessages(listOf(msg("b", 2, 1, 20), msg("a", 1, 2, 10), msg("other", 1, 3, 15)))
        // Reinserting a with time 30 replaces its row at 10, so the result is b (20) then a (30):
        // both directions between users 1 and 2 in time order, while other, sent to user 3, is
        // left out.
        dao.insertMessage(msg("a", 1, 2, 30))
        assertEquals(listOf("b", "a"), dao.getMessagesBetweenUsers(1, 2).first().map { it.id })
    }

    @Test
    fun categoryCacheIsReplaced() = runBlocking {
        val dao = db.equipmentCategoryDao()
        fun cat(id: Int, order: Int) = EquipmentCategoryEntity(id, "c$id", null, order, "", "", 0)
        dao.insertAllCategories(listOf(cat(1, 1), cat(2, 2)))
        dao.deleteAllCategories()
        // The new rows are inserted out of order and read back as 3 then 4; ids 1 and 2 no longer
        // appear after deleteAllCategories.
        dao.insertAllCategories(listOf(cat(4, 2), cat(3, 1)))
        assertEquals(listOf(3, 4), dao.getAllCategoriesSync().map { it.id })
    }

    @Test
    fun tokenAndUserIdAreStoredAndCleared() = runBlocking {
        prefs.saveAuthToken("t1")
        prefs.saveUserInfo("42", "me", "me@example.com")
        assertEquals("t1", prefs.getToken().first())
        // The id saved as the string "42" is read back as the Int 42 through the static helper
        // that takes a context.
        assertEquals(42, PreferencesManager.getUserId(context))
        prefs.clearAuth()
        assertNull(prefs.getAuthTokenSync())
        assertNull(PreferencesManager.getUserId(context))
    }

    @Test
    fun webSocketClientReceivesAFrame() = runBlocking {
        // A chat frame as the server sends it: sender id 2, receiver id 1, content 你好.
        val frame = """{"id":"9","sender":{"id":2,"username":"b","email":"b@x","last_name":"B"},
            "receiver":{"id":1,"username":"a","email":"a@x","last_name":"A"},"content":"你好",
            "image_url":null,"status":"sent","created_at":"2026-01-02T03:04:05"}"""
        val server = MockWebServer()
        // The mock answers the first request with a WebSocket upgrade, sends the frame as soon as
        // the socket opens, and closes its side when the client closes.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(frame) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val client = WebSocketClient(server.url("/").toString(), "tok", 1)
        // Collection starts before connect, so the frame sent on open is not missed; the 5 second
        // timeout fails the test instead of letting it hang.
        val received = async { withTimeout(5000) { client.receivedMessages.first() } }
        // yield lets the async block begin collecting before connect runs, because runBlocking
        // runs both on one thread.
        yield()
        client.connect()
        val message = received.await()!!
        assertEquals("你好" to 2, message.content to message.sender.id)
        // The client builds the chat path from user id 1, with the token as a query parameter.
        assertEquals("/ws/chat/1/?token=tok", server.takeRequest().path)
        client.disconnect()
        server.shutdown()
    }

    @Test
    fun chatTimeWithMicrosecondsKeepsItsMilliseconds() {
        val data = ChatMessageData("1", user(1, "a"), user(2, "b"), "你好", null, "sent", "2026-12-16T10:00:00.123456")
        // The six fraction digits 123456 must keep 123 milliseconds: the expected value is the
        // same instant parsed with three fraction digits.
        val expected = DateUtils.createDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse("2026-12-16T10:00:00.123")!!.time
        assertEquals(expected, ChatMessage.fromApiData(data).timestamp)
    }

    /** Points the settings at [server], signs up [name] there as the app does and creates [company]. */
    private fun signUp(server: StubServer, name: String, company: String): ApiService = runBlocking {
        prefs.saveApiBaseUrl(server.base.ifEmpty { server.start() })
        val api = RetrofitClient.createApiService(prefs)
        // The token from registration is saved into the same settings the service was built from,
        // before the company is created.
        prefs.saveAuthToken(api.register(RegisterRequest(name, "$name@example.com", password = "p", passwordConfirm = "p")).body()!!.token!!)
        api.createCompany(CreateCompanyRequest(company))
        api
    }

    @Test
    fun unitsViewModelCreatesThenListsAUnit() {
        val server = StubServer()
        val viewModel = UnitsViewModel(signUp(server, "u", "Plant"))
        viewModel.createUnit("一号机组", "U1")
        // Waits until both the operation state and the list state are Success; the list must then
        // hold exactly the new unit.
        await { viewModel.unitOperationState.value is UnitOperationState.Success && viewModel.unitsState.value is UnitsState.Success }
        assertEquals(listOf("一号机组"), (viewModel.unitsState.value as UnitsState.Success).units.map { it.name })
        server.shutdown()
    }

    /** Holds back the server's answers whose path contains [path] by a second, then waits two. */
    private fun slowAnswersTo(server: StubServer, path: String, requests: () -> Unit) {
        // Only answers to paths containing path get a 1 second header delay, and all others pass
        // unchanged; the 2 second wait afterwards lets the delayed answer arrive before the test
        // reads the state.
        server.tweak = { request, answer -> answer().apply { if (path in request.path!!) setHeadersDelay(1, TimeUnit.SECONDS) } }
        requests()
        val end = System.currentTimeMillis() + 2000
        await { System.currentTimeMillis() > end }
    }

    @Test
    fun childrenOfTheLastOpenedParentStayWhenAnEarlierAnswerComesLate() {
        val server = StubServer()
        val api = signUp(server, "u", "Plant")
        // Creates two pieces of equipment in one unit, each with one child named after it with 子设备
        // added.
        val (boiler, turbine) = runBlocking {
            val unit = api.createUnit(CreateUnitRequest("一号机组")).body()!!.unit!!.id
            listOf("锅炉", "汽机").map { name ->
                api.createEquipment(CreateEquipmentRequest(name, unit = unit)).body()!!.equipment!!.id
                    .also { api.createEquipment(CreateEquipmentRequest("${name}子设备", unit = unit, parent = it)) }
            }
        }
        val viewModel = EquipmentViewModel(api)
        // Only the boiler's children request is slowed, so the turbine's answer arrives first and
        // the boiler's about a second later; the final state must still show the turbine's child.
        slowAnswersTo(server, "/$boiler/children/") {
            viewModel.getEquipmentChildren(boiler)
            viewModel.getEquipmentChildren(turbine)
        }
        assertEquals(listOf("汽机子设备"), (viewModel.equipmentChildrenState.value as EquipmentChildrenState.Success).equipments.map { it.name })
        server.shutdown()
    }

    @Test
    fun clearedCompanySearchStaysEmptyWhenTheEarlierSearchAnswersLate() {
        val server = StubServer()
        // The first sign-up creates 华东检测, the company a search for 华东 would find; the second
        // sign-up is the user whose view model runs the search.
        signUp(server, "hd", "华东检测")
        val viewModel = ServiceCompanyViewModel(signUp(server, "u", "Plant"))
        slowAnswersTo(server, "search-for-service") {
            // The slow 华东 search is followed at once by an empty query, so the final state must be
            // Success with no companies, not the late 华东 results.
            viewModel.searchCompanies("华东")
            viewModel.searchCompanies("")
        }
        assertEquals(emptyList<Any>(), (viewModel.companySearchState.value as ServiceCompanySearchState.Success).companies)
        server.shutdown()
    }

    /** Runs the main looper until [done], as the app's view models post their states there. */
    private fun await(done: () -> Boolean) {
        // After 10 seconds check throws an IllegalStateException with the message timed out.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle runs the main looper's queued tasks; the short sleep gives background work such
            // as network replies time between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
