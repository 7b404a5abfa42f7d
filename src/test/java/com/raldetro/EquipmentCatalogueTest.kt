/*
 * Drives the equipment category screens of the running app and checks the results against the
 * server and, for ordering, against the local category cache. beforeLaunch registers one user,
 * seeds data only for tests whose names start with the given prefixes, then signs in. Each test
 * opens 企业管理 → 设备类别 and works through dialogs with enter. serverCategories reads what the server
 * holds using the saved token, and cachedCategories reads the Room cache.
 */
package com.raldetro

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import com.raldetro.api.CreateCategoryRequest
import com.raldetro.api.CreateEquipmentRequest
import com.raldetro.api.CreateEquipmentSpecRequest
import com.raldetro.api.CreateSpecItem
import com.raldetro.api.CreateUnitRequest
import com.raldetro.database.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Equipment catalogue jobs: categories, specs, default values and spec values, through MainActivity. */
class EquipmentCatalogueTest : AppTest() {
    private lateinit var token: String

    override fun beforeLaunch() {
        val me = register("amy", "Acme")
        token = me.token
        runBlocking {
            val api = api(token)
            // Two categories, 甲 then 乙, which the reorder test expects as its starting order.
            if (testName.startsWith("reorders")) listOf("甲", "乙").forEach { api.createCategory(CreateCategoryRequest(it)) }
            // Seeds a 泵 category with one spec, 流量 in m3/h, plus a unit 一厂 and one pump in both,
            // whose spec value the test fills in.
            if (testName.startsWith("savesSpecValues")) {
                val cat = api.createCategory(CreateCategoryRequest("泵")).body()!!.category!!.id
                api.createEquipmentSpec(cat, CreateEquipmentSpecRequest(listOf(CreateSpecItem("流量", unit = "m3/h"))))
                val unit = api.createUnit(CreateUnitRequest("一厂")).body()!!.unit!!.id
                // category takes the id as a string, hence the string template.
                api.createEquipment(CreateEquipmentRequest("1/2号泵", category = "$cat", unit = unit))
            }
            // Only the category is seeded; the test adds the spec itself.
            if (testName.startsWith("addsRenamesDeletesSpec")) api.createCategory(CreateCategoryRequest("泵"))
        }
        signIn(me)
    }

    private fun openCategories() {
        click("企业管理")
        click("设备类别")
    }

    /** Types [name] into the dialog field [label], clearing it first, and confirms; waits for the dialog to close. */
    private fun enter(label: String, name: String) {
        compose.onNodeWithText(label).performTextClearance()
        type(label, name)
        click("确定")
        waitGone("确定")
    }

    /**
     * Names come back in the server's order, so a list comparison checks the order as well as the
     * contents.
     */
    private fun serverCategories() = runBlocking { api(token).getEquipmentCategories().body()!!.categories!!.map { it.name } }

    /**
     * Reads the Room cache synchronously, to check the new order was also stored locally.
     */
    private fun cachedCategories() = runBlocking { AppDatabase.getDatabase(context).equipmentCategoryDao().getAllCategoriesSync().map { it.name } }

    /**
     * Top edge of the text's node in root coordinates, used to compare on-screen order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun addsRenamesDeletesCategory() {
        openCategories()
        waitForText("暂无设备类别")
        tap("新增类别")
        enter("类别名称", "锅炉")
        waitForText("锅炉")
        // Adding the same name again must be rejected with 分类名称已存在; 取消 then closes the dialog
        // without saving.
        tap("新增类别")
        type("类别名称", "锅炉")
        click("确定")
        waitForText("分类名称已存在")
        click("取消")
        tap("编辑")
        enter("类别名称", "汽轮机")
        waitForText("汽轮机")
        assertEquals(listOf("汽轮机"), serverCategories())
        tap("删除")
        click("删除")
        waitForText("暂无设备类别")
        assertEquals(emptyList<String>(), serverCategories())
    }

    @Test
    fun reordersCategoriesByDragAndMoveUp() {
        openCategories()
        waitForText("乙")
        // Drags the first handle down in five steps of 40, 200 in all, to move 甲 below 乙.
        compose.onAllNodesWithContentDescription("拖动排序", useUnmergedTree = true)[0].performTouchInput {
            down(center)
            repeat(5) { moveBy(Offset(0f, 40f)) }
            up()
        }
        // The server must have the new order first, then the local cache as well.
        until { serverCategories() == listOf("乙", "甲") }
        until { cachedCategories() == listOf("乙", "甲") }
        // Leaving and reopening the screen shows the order is read back, with 乙 drawn above 甲.
        tap("返回")
        click("设备类别")
        waitForText("甲")
        assert(top("乙") < top("甲"))
        // The second 上移 belongs to the row now second, 甲, so one move up restores 甲, 乙.
        tap("上移", 1)
        until { serverCategories() == listOf("甲", "乙") }
    }

    @Test
    fun initialisesDefaultCategories() {
        openCategories()
        waitForText("暂无设备类别")
        click("初始化默认")
        waitForText("阀门")
        // The defaults are six categories in this fixed order; 阀门 is the last of them.
        assertEquals(listOf("锅炉", "汽轮机", "发电机", "压力容器", "压力管道", "阀门"), serverCategories())
    }

    @Test
    fun addsRenamesDeletesSpecAndOpensDefaultValues() {
        openCategories()
        click("规格")
        waitForText("暂无规格参数")
        tap("新增规格参数")
        enter("参数名称", "流量")
        waitForText("流量")
        tap("编辑")
        enter("参数名称", "扬程")
        waitForText("扬程")
        // Tapping the spec opens its default values.
        click("扬程")
        waitForText("暂无默认值")
        tap("新增默认值")
        enter("默认值", "50")
        waitForText("50")
        // Returns to the spec list, where the only spec is then deleted.
        tap("返回")
        tap("删除")
        click("删除")
        waitForText("暂无规格参数")
        // The server holds exactly one category, the seeded 泵, so single() finds it.
        val cat = runBlocking { api(token).getEquipmentCategories().body()!!.categories!!.single().id }
        assert(runBlocking { api(token).getEquipmentSpecs(cat).body()!!.specs!!.isEmpty() })
    }

    @Test
    fun savesSpecValuesAndReadsThemInTableAndList() {
        openCategories()
        click("泵")
        click("1/2号泵")
        // The field's label joins the spec name and its unit.
        type("流量 (m3/h)", "120")
        click("保存")
        // A node holding both the pump name and 120 shows the value was saved and is shown in the
        // table.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("1/2号泵") and hasText("120")).fetchSemanticsNodes().isNotEmpty() }
        openSpecValuesList()
        // The list shows the value followed by its unit.
        waitForText("120 m3/h")
    }

    /** The equipment's spec values list: back to the dashboard, 设备管理 → unit → the row's 更多 menu → 规格值. */
    private fun openSpecValuesList() {
        repeat(3) { tap("返回") }
        click("设备管理")
        click("一厂")
        tap("更多")
        click("规格值")
    }
}
