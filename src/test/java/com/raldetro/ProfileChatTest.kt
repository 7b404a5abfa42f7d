/*
 * Exercises profile editing, password change, logout, friend requests and chat through the UI,
 * with bob acting on the other side over the API. bob is registered with the same company name and
 * join = true. Since sending and receiving finish asynchronously, checks poll the server's API or
 * the local database through until. Images are picked by answering the activity's
 * started-for-result intent with a small file in the cache directory. The chat tests also require
 * exactly one local copy of each message, stored under the server's id.
 */
package com.raldetro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.raldetro.api.FriendRequestActionRequest
import com.raldetro.api.LoginRequest
import com.raldetro.api.SendFriendRequestRequest
import com.raldetro.api.SendMessageRequest
import com.raldetro.database.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Profile, contacts and chat jobs, each through MainActivity. */
class ProfileChatTest : AppTest() {
    /**
     * The signed-in user; bob is never signed in and acts only over the API.
     */
    private lateinit var me: Account
    private lateinit var bob: Account

    override fun beforeLaunch() {
        me = register("alice", "Acme")
        bob = register("bob", "Acme", join = true)
        // Only acceptsFriendRequest starts with a pending request from bob, so the contacts screen
        // has one to accept.
        if (testName == "acceptsFriendRequest") runBlocking { api(bob.token).sendFriendRequest(SendFriendRequestRequest(me.user.id)) }
        signIn(me)
    }

    /**
     * The profile is reached through 理赔 then 个人资料, and the chat through 公积金 then the contact bob.
     */
    private fun openProfile() { click("理赔"); click("个人资料") }
    private fun openChat() { click("公积金"); click("bob") }
    /** Waits until [ok] holds for [get], letting the app's main-thread work run between tries. */
    private fun <T> until(get: suspend () -> T, ok: (T) -> Boolean) = until { ok(runBlocking { get() }) }

    /** Clicks the picker with [description] and answers the picker it starts with a small file. */
    private fun pickImage(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
        val file = File(context.cacheDir, "pick.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The one message of the chat is stored locally once, under the server's id. */
    private fun assertOneLocalCopy() {
        // single() fails if the server holds more or fewer than one message between the two users.
        val serverId = runBlocking { api(bob.token).getMessages(me.user.id).body()!!.messages!!.single().id }
        val dao = AppDatabase.getDatabase(context).chatMessageDao()
        // The ids of all local rows between the pair must equal exactly the server id, so a
        // duplicate row or a row left under another id fails the check.
        until({ dao.getMessagesBetweenUsers(me.user.id, bob.user.id).first() }) { it.map { m -> m.id } == listOf(serverId) }
    }

    @Test
    fun editsProfile() {
        openProfile()
        waitForText("用户名：alice")
        // Fields are cleared first so the saved values are exactly the typed ones.
        compose.onNodeWithText("姓名").performTextClearance()
        type("姓名", "Alice Wang")
        compose.onNodeWithText("手机号").performTextClearance()
        type("手机号", "13912345678")
        click("选择专业类别")
        // The category list loads asynchronously: this waits up to 30 seconds for a toggleable
        // item, then ticks the first one and closes with Fechar.
        compose.waitUntil(30_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(isToggleable())[0].performClick()
        click("Fechar")
        click("保存")
        waitForText("保存成功")
        val user = runBlocking { api(me.token).getUser().body()!!.data!! }
        assertEquals(listOf("Alice Wang", "13912345678"), listOf(user.lastName, user.phone))
        // One category was ticked, so exactly one is stored, and its name, known only from the
        // server, must then show on screen.
        assertEquals(1, user.professionalCategories!!.size)
        waitForText("专业类别：" + user.professionalCategories!![0].name)
        pickImage("头像")
        // The avatar upload is checked only by the server's user gaining a non-null avatar.
        until({ api(me.token).getUser().body()!!.data!!.avatar }) { it != null }
    }

    @Test
    fun changesPassword() {
        openProfile()
        click("修改密码")
        type("原密码", "wrong")
        type("新密码", "newpass1")
        type("确认新密码", "newpass1")
        click("确定")
        // A wrong old password is refused and the dialog stays open, so the same form can be
        // retried with the right one.
        waitForText("原密码错误")
        compose.onNodeWithText("原密码").performTextClearance()
        type("原密码", "pass1234")
        click("确定")
        waitForText("密码修改成功")
        // The change is proved by logging in as alice with the new password.
        assert(runBlocking { api().login(LoginRequest("alice", "newpass1")).body()!!.success })
    }

    @Test
    fun logsOut() {
        openProfile()
        click("退出登录")
        click("确定")
        // After logout the app is back at the login screen, keeps no token, and the server refuses
        // the old token with 401.
        waitForText("没有账号？注册")
        assert(runBlocking { prefs.getAuthTokenSync() } == null)
        assertEquals(401, runBlocking { api(me.token).getUser().code() })
    }

    @Test
    fun sendsFriendRequestThatOtherUserAccepts() {
        click("公积金")
        click("加好友")
        waitForText("好友申请已发送")
        waitForText("发给 bob")
        runBlocking {
            val request = api(bob.token).getFriendRequests().body()!!.friendRequests!!.single()
            api(bob.token).friendRequestAction(request.id, FriendRequestActionRequest("accept"))
        }
        click("搜索")
        waitForText("bob@example.com")
    }

    @Test
    fun acceptsFriendRequest() {
        click("公积金")
        click("同意")
        waitForText("bob@example.com")
        // Seen from bob's side, the one friend is alice.
        assertEquals("alice", runBlocking { api(bob.token).getFriends().body()!!.friends!!.single().friend.username })
    }

    @Test
    fun sendsText() {
        openChat()
        type("输入消息", "你好")
        click("发送")
        waitForText("你好")
        // Waits until the server holds exactly one message between the two, with content 你好.
        until({ api(bob.token).getMessages(me.user.id).body()!!.messages!! }) { it.singleOrNull()?.content == "你好" }
        assertOneLocalCopy()
        // Exactly one 你好 node, so the sent message is not shown twice.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("你好").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun receivesMessageLive() {
        openChat()
        // Waits until the server has a chat socket open for me before bob sends, so the message
        // can arrive while the chat stays open.
        until({ server.sockets[me.user.id].orEmpty() }) { it.isNotEmpty() }
        runBlocking { api(bob.token).sendMessage(SendMessageRequest(me.user.id, "在吗")) }
        waitForText("在吗")
    }

    @Test
    fun sendsImage() {
        openChat()
        waitForText("输入消息")
        pickImage("发送图片")
        // Waits for the server's single message to carry an image URL.
        until({ api(bob.token).getMessages(me.user.id).body()!!.messages!! }) { it.singleOrNull()?.imageUrl != null }
        assertOneLocalCopy()
        // Exactly one image node after the first send.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().size == 1 }
        // a refused image stays shown from its local copy
        server.tweak = { _, _ -> MockResponse().setResponseCode(500) }
        pickImage("发送图片")
        // The error shows the status code, and the last local row must still point at an image
        // file that exists on the device.
        waitForText("发送图片失败: 500")
        val rows = runBlocking { AppDatabase.getDatabase(context).chatMessageDao().getMessagesBetweenUsers(me.user.id, bob.user.id).first() }
        assert(File(rows.last().imageUrl!!).exists())
    }
}
