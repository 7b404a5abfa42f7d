/*
 * Drives the forum, feed and special equipment screens of the running app, checking what they show
 * and, at the end of some tests, what the server stored. beforeLaunch registers and signs in one
 * user, then seeds posts or equipment only for the test that needs them. The rich text editor's
 * script does not run here, so editor calls its bridge methods directly. insertImage combines
 * editor with pick, which answers the file picker, to place an uploaded image in the content.
 * server.tweak replaces the server's answers to force failures and is then set back to pass them
 * through.
 */
package com.raldetro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToIndex
import com.raldetro.api.CreateCategoryRequest
import com.raldetro.api.CreateEquipmentRequest
import com.raldetro.api.CreateUnitRequest
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Forum, feeds and special equipment, each job through MainActivity. */
class ForumFeedTest : AppTest() {
    private lateinit var owner: Account

    override fun beforeLaunch() {
        owner = register("frank", "Acme")
        signIn(owner)
        val api = api(owner.token)
        runBlocking {
            when (testName) {
                "searchesForumAndPagesOn" -> (1..21).map { "第${it}帖" }.plus("焊缝裂纹").forEach {
                    api.createForumPost(it.toRequestBody(), "正文".toRequestBody())
                }
                "opensSpecialEquipmentCategoryAndItem" -> {
                    val unit = api.createUnit(CreateUnitRequest("1号机组")).body()!!.unit!!.id
                    val category = api.createCategory(CreateCategoryRequest("压力容器")).body()!!.category!!.id
                    val boiler = api.createEquipment(CreateEquipmentRequest("锅炉本体", unit = unit)).body()!!.equipment!!.id
                    // 除氧器 is both a child of 锅炉本体 and in the category 压力容器.
                    api.createEquipment(CreateEquipmentRequest("除氧器", category = "$category", parent = boiler))
                }
            }
        }
    }

    private fun webView() = view(WebView::class.java)

    /** The editor's WebView runs no script here: call its "Android" bridge as the page would. */
    private fun editor(method: String, vararg args: String) {
        compose.waitForIdle()
        val bridge = shadowOf(webView()!!).getJavascriptInterface("Android")
        // Finds the bridge method by name among its declared methods, makes it accessible and
        // invokes it with the string arguments; if several methods share the name, the first found
        // is used.
        bridge.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
        compose.waitForIdle()
    }

    /** Answers the picker the screen launched with a file [name]. */
    private fun pick(name: String) {
        val activity = shadowOf(compose.activity)
        // A three-byte file in the cache directory; its content is never checked.
        val file = File(context.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Answers the next activity started for a result with OK and the file's URI.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Picks an image in the editor, waits until its uploaded URL is inserted into the page, and reports [html] with it as the page would. */
    private fun insertImage(html: String) {
        editor("onImageInsertRequest")
        pick("photo.png")
        var url: String? = null
        compose.waitUntil(10_000) {
            // Captures the image URL under baseUrl/media/ from the last script the WebView
            // evaluated, polling for up to 10 seconds until the upload has finished and the URL
            // was passed to insertImageUrl.
            url = Regex("insertImageUrl\\('(${baseUrl}media/[^']+)'").find(shadowOf(webView()!!).lastEvaluatedJavascript.orEmpty())?.groupValues?.get(1)
            url != null
        }
        // Reports the content as html followed by the img tag, which is what the post or reply
        // will hold.
        editor("onContentChange", "$html<img src=\"$url\">")
    }

    @Test
    fun searchesForumAndPagesOn() {
        click("权益")
        waitForText("第21帖")
        val list = compose.onNode(hasScrollToIndexAction())
        // Scrolling to 19 first, then retrying 21 until it succeeds, gives the list time to load
        // further items before that index exists.
        list.performScrollToIndex(19)
        compose.waitUntil(10_000) { runCatching { list.performScrollToIndex(21) }.isSuccess }
        waitForText("第1帖")
        // a search whose load fails is retried with its query
        server.tweak = { _, _ -> MockResponse().setResponseCode(500) }
        type("搜索帖子标题", "焊缝")
        waitForText("网络请求失败")
        // Normal answers are restored before the retry; the search keeps its query, so 焊缝裂纹
        // appears and 第21帖 drops out.
        server.tweak = { _, answer -> answer() }
        click("重试")
        waitForText("焊缝裂纹")
        waitGone("第21帖")
        // Clearing the search brings the full list back.
        tap("清除")
        waitForText("第21帖")
    }

    @Test
    fun createsPostAndRepliesToIt() {
        click("权益")
        tap("发布帖子")
        type("标题", "锅炉检修")
        insertImage("<p>检修记录</p>")
        click("发布")
        waitGone("发布帖子")
        click("锅炉检修")
        waitForText("检修记录", substring = true)
        // One image, from the img tag inserted into the post.
        compose.onAllNodesWithContentDescription("图片").assertCountEquals(1)
        tap("回复")
        waitForText("回复帖子")
        insertImage("<p>已阅</p>")
        click("发送")
        waitForText("已阅", substring = true)
        compose.onAllNodesWithContentDescription("图片").assertCountEquals(2)
        val post = runBlocking { api(owner.token).getForumPosts().body()!!.posts!!.single() }
        // The stored content begins with the paragraph followed by the image tag, and the reply is
        // counted.
        assert(post.content.startsWith("<p>检修记录</p><img src=") && post.replyCount == 1)
    }

    @Test
    fun createsFeedRepliesChangesStatusAndDeletes() {
        click("保单")
        waitForText("暂无动态")
        tap("发布动态")
        type("动态内容", "主汽管道泄漏")
        click("选择专业类别")
        // Several nodes show 焊接; the last clickable one is used, clicked through its semantics
        // action.
        compose.onAllNodes(hasText("焊接") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        click("确定")
        click("添加附件")
        pick("report.pdf")
        waitForText("report.pdf")
        click("发布")
        // The new feed's summary line: its category, the pending status and no replies.
        waitForText("焊接 · 待处理 · 回复 0")
        // Filtering by another category hides the feed; choosing 焊接 shows it again.
        click("无损检测")
        waitForText("暂无动态")
        click("焊接")
        click("主汽管道泄漏")
        waitForText("附件：report.pdf")
        click("回复")
        insertImage("<p>已安排抢修</p>")
        click("发送")
        waitForText("已安排抢修", substring = true)
        compose.onAllNodesWithContentDescription("图片").assertCountEquals(1)
        // a reply that cannot reach the server shows an error instead of vanishing
        server.tweak = { _, _ -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        click("回复")
        // This reply's text is set through the bridge alone, with no image.
        editor("onContentChange", "<p>稍后处理</p>")
        click("发送")
        waitForText("回复失败", substring = true)
        server.tweak = { _, answer -> answer() }
        // With normal answers restored, 重试 sends the failed reply again before the status change.
        click("重试")
        click("标记为已处理")
        waitForText("处理状态：已处理", substring = true)
        tap("删除")
        click("删除")
        waitForText("暂无动态")
        assert(runBlocking { api(owner.token).getFeeds().body()!!.feeds!!.isEmpty() })
    }

    @Test
    fun opensSpecialEquipmentCategoryAndItem() {
        click("特种设备")
        click("压力容器")
        waitForText("除氧器")
        // the tree lists a child beside its parent's subtree: the list shows it once
        compose.onAllNodes(hasText("除氧器")).assertCountEquals(1)
        click("除氧器")
        // 除氧器 has no children of its own, so opening it shows the last-level detail.
        waitForText("这是末级设备")
    }
}
