package com.raldetro

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasText
import com.raldetro.ui.screens.ModelView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.raldetro.api.CreateComponentRequest
import com.raldetro.api.CreateEquipmentRequest
import com.raldetro.api.CreateUnitRequest
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Equipment jobs through MainActivity: the tree, photos and weld marks, components, the 3D model. */
class EquipmentTest : AppTest() {
    private lateinit var token: String
    private var equipmentId = 0
    private var photoId = 0

    override fun beforeLaunch() {
        val account = register("eve", "Acme")
        token = account.token
        runBlocking {
            val api = api(token)
            val unitId = api.createUnit(CreateUnitRequest("1号机组")).body()!!.unit!!.id
            // names hold a slash: each route carries one as a single path segment
            if (testName != "addsEditsAndDeletesEquipmentAndChild") {
                equipmentId = api.createEquipment(CreateEquipmentRequest("锅炉本体A/B", unit = unitId)).body()!!.equipment!!.id
            }
            if (testName == "placesMovesRenumbersAndDeletesWeldMark") {
                api.createComponent(equipmentId, CreateComponentRequest("C1", "主管"))
                photoId = api.uploadEquipmentPhoto(equipmentId, "正面".toRequestBody(),
                    MultipartBody.Part.createFormData("file", "a.png", png().asRequestBody("image/png".toMediaType()))).body()!!.data!!.id
            }
        }
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        signIn(account)
    }

    private fun png() = File.createTempFile("photo", ".png").also { ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", it) }

    private fun openUnit() {
        click("设备管理")
        click("1号机组")
    }

    private fun openMenu(item: String) {
        openUnit()
        waitForText("锅炉本体A/B")
        compose.onNodeWithContentDescription("更多").performClick()
        click(item)
    }

    /** Answers the activity the screen started for a result; [output] receives the image (TakePicture), [clip] holds picked images. */
    private fun answer(data: Uri?, output: Boolean = false, clip: ClipData? = null) {
        val activity = shadowOf(compose.activity)
        compose.waitUntil(10_000) { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult.intent
        if (output) {
            val uri = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            png().copyTo(File(context.cacheDir, uri.lastPathSegment!!))
        }
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(data).apply { clipData = clip })
    }

    private fun tree() = runBlocking { api(token).getEquipmentTree().body()!!.equipments!! }

    /** Saves the open dialog and waits until it has closed. */
    private fun save(label: String) = click("保存").also { waitGone(label) }

    @Test
    fun addsEditsAndDeletesEquipmentAndChild() {
        openUnit()
        tap("新增设备")
        type("设备名称", "锅炉本体A/B")
        save("设备名称")
        waitForText("锅炉本体A/B")
        tap("编辑")
        type("设备编号", "B-1")
        save("设备名称")
        waitForText("编号: B-1")
        // no children yet: the row opens the detail, whose button adds a child
        click("锅炉本体A/B")
        waitForText("该设备下无子设备")
        tap("新增设备")
        type("设备名称", "省煤器A/B")
        save("设备名称")
        waitForText("省煤器A/B")
        tap("返回")
        // now the row has a child: it opens the child list, and the child opens its detail
        click("锅炉本体A/B")
        click("省煤器A/B")
        waitForText("这是末级设备")
        tap("返回")
        tap("删除")
        click("删除")
        waitGone("省煤器A/B")
        assertEquals(listOf("锅炉本体A/B" to "B-1"), tree().map { it.name to it.code })
        tap("返回")
        tap("删除")
        click("删除")
        waitGone("锅炉本体A/B")
        assertEquals(0, tree().size)
    }

    @Test
    fun uploadsPhoto() {
        openMenu("2D照片")
        waitForText("暂无照片", substring = true)
        tap("上传照片")
        answer(Uri.fromFile(png()))
        type("照片名称", "正面")
        click("上传")
        waitGone("照片名称")
        waitForText("正面")
        assertEquals(listOf("正面"), runBlocking { api(token).getEquipmentPhotos(equipmentId).body()!!.photos!!.map { it.name } })
    }

    /** The mark with [number] on the photo, once no weld number dialog is open. */
    private fun mark(number: String) = waitGone("焊口编号").let { waitForText(number); compose.onNodeWithText(number) }

    private fun welds() = runBlocking { api(token).getWeldLocations(photoId).body()!!.weldLocations!! }

    @Test
    fun placesMovesRenumbersAndDeletesWeldMark() {
        openMenu("2D照片")
        click("正面")
        // the top bar chooses the component of new marks
        waitForText(" 0 / 1", substring = true)
        compose.onNode(hasText(" 0 / 1", substring = true)).performClick()
        click("C1 / 主管")
        tap("添加标记")
        // a tap places a mark once the photo has loaded
        compose.waitUntil(10_000) {
            compose.onNodeWithContentDescription("正面").performClick()
            compose.onAllNodesWithText("焊口编号").fetchSemanticsNodes().isNotEmpty()
        }
        type("焊口编号", "W1")
        click("确定")
        val placed = mark("W1").let { welds().single() }
        assertEquals(0.5f, placed.xCoordinate, 0.05f)
        assertEquals("C1", placed.componentCode)
        tap("取消添加")
        val left = mark("W1").fetchSemanticsNode().boundsInRoot.left
        mark("W1").performTouchInput { swipe(center, center + Offset(60f, 0f)) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("W1").fetchSemanticsNodes().any { it.boundsInRoot.left > left + 40 } }
        assert(welds().single().xCoordinate > placed.xCoordinate + 0.05f)
        mark("W1").performTouchInput { doubleClick() }
        compose.onNodeWithText("焊口编号").performTextClearance()
        type("焊口编号", "W2")
        click("保存")
        mark("W2").performTouchInput { doubleClick() }
        assertEquals("W2", welds().single().weldNumber)
        click("删除")
        waitGone("W2")
        assertEquals(0, welds().size)
    }

    @Test
    fun addsActivatesAndDeletesComponent() {
        openMenu("部件设置")
        waitForText("暂无部件")
        tap("新增部件")
        type("部件编号", "C1")
        type("部件名称", "主管")
        save("部件编号")
        click("设为激活")
        waitForText("当前激活")
        val components = runBlocking { api(token).getComponents(equipmentId).body()!! }
        assertEquals(components.components!!.single().id, components.activeComponentId)
        tap("删除部件")
        waitForText("暂无部件")
        assertEquals(0, runBlocking { api(token).getComponents(equipmentId).body()!!.components!!.size })
    }

    private fun models() = runBlocking { api(token).get3DModels(equipmentId).body()!!.data!! }

    private fun photos3d() = server.eq.photos3d[equipmentId].orEmpty().size

    @Test
    fun uploads3DPhotoBuildsAndDeletesModel() {
        openMenu("3D模型")
        waitForText("3D模型查看 - 锅炉本体A/B")
        waitForText("实时3D模型构建")
        tap("添加照片")
        click("拍照")
        answer(null, output = true)
        // each camera photo rebuilds the model; the stand-in finishes it after a few progress polls
        waitForText("3D模型已加载")
        assertEquals(1, models().size)
        // a gallery batch uploads each photo, then its counter leaves the top bar
        tap("添加照片")
        click("从相册选择（可多选）")
        answer(null, clip = ClipData.newRawUri(null, Uri.fromFile(png())).apply { addItem(ClipData.Item(Uri.fromFile(png()))) })
        until { photos3d() == 3 }
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("上传中", substring = true)).fetchSemanticsNodes().isEmpty() }
        // a camera photo taken beside a built model is uploaded as well
        tap("添加照片")
        click("拍照")
        answer(null, output = true)
        until { photos3d() == 4 }
        // the viewer shows the model built from them once it is done
        click("生成3D模型")
        until { models().size == 2 && models().last().fileUrl!!.isNotEmpty() && view(ModelView::class.java)?.modelUrl == models().last().fileUrl }
        // deleting the newer model shows the older one; deleting that too starts over
        waitForText("模型文件: 锅炉本体A/B 3D模型 2")
        tap("删除模型")
        click("删除")
        waitForText("模型文件: 锅炉本体A/B 3D模型 1")
        tap("删除模型")
        click("删除")
        waitForText("实时3D模型构建")
        assertEquals(0, models().size)
    }
}
