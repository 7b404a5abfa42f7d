/*
 * Checks the nondestructive-testing and supervision-plan screens reached from the 金属监督 hub.
 * beforeLaunch seeds two units: the first holds a pipe and a pump, the second a valve. It also
 * gives the pipe a 12-month cycle, puts three welds W1 to W3 on a photo of the pipe, and creates
 * one inspection report. Only showsOverdueComponentsOfUnit also gets test records. The token, weld
 * ids and report id are kept in fields so that API checks after the UI steps can compare against
 * them.
 */
package com.raldetro

import androidx.compose.ui.test.hasText
import com.raldetro.api.CreateEquipmentRequest
import com.raldetro.api.CreateNondestructiveTestRecordsRequest
import com.raldetro.api.CreateUnitRequest
import com.raldetro.api.CreateWeldLocationRequest
import com.raldetro.api.UpdateEquipmentRequest
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test

/** Nondestructive testing and supervision plan jobs, each through MainActivity: 金属监督 → hub button. */
class NdtPlanTest : AppTest() {
    private lateinit var token: String
    /**
     * Ids of W1, W2 and W3 in that order, so index 0 is W1.
     */
    private val welds = mutableListOf<Int>()
    /**
     * Id of the 年度检验 report that the test records are filed under.
     */
    private var reportId = 0

    override fun beforeLaunch() {
        val account = register("ann", "Acme")
        token = account.token
        signIn(account)
        runBlocking {
            val api = api(token)
            val unit = api.createUnit(CreateUnitRequest("一号机组")).body()!!.unit!!.id
            // The second unit's valve also contains 蒸汽, so a search that ignored the chosen unit
            // would list it.
            val other = api.createUnit(CreateUnitRequest("二号机组")).body()!!.unit!!.id
            val pipe = api.createEquipment(CreateEquipmentRequest("主蒸汽管道", unit = unit)).body()!!.equipment!!.id
            // 给水泵 is in the first unit but lacks the keyword 蒸汽.
            api.createEquipment(CreateEquipmentRequest("给水泵", unit = unit))
            api.createEquipment(CreateEquipmentRequest("主蒸汽阀门", unit = other))
            // The pipe is the only equipment given an inspection cycle, 12 months.
            api.updateEquipment(pipe, UpdateEquipmentRequest(inspectionCycleMonths = 12))
            val file = MultipartBody.Part.createFormData("file", "p.jpg", byteArrayOf(1, 2, 3).toRequestBody())
            val photo = api.uploadEquipmentPhoto(pipe, "p".toRequestBody(), file).body()!!.data!!.id
            for (n in listOf("W1", "W2", "W3")) welds += api.createWeldLocation(photo, CreateWeldLocationRequest(n, 0.5f, 0.5f)).body()!!.data!!.id
            // Only the title and the date are given; the other eight fields are null. The weld
            // rows later show this date, 2024-05-01, as 最近检验.
            reportId = api.createInspectionReport("年度检验".toRequestBody(), null, null, "2024-05-01".toRequestBody(),
                null, null, null, null, null, null).body()!!.data!!.id
            if (testName == "showsOverdueComponentsOfUnit") {
                val today = java.time.LocalDate.now().toString()
                // W1 gets a record dated 2020-01-01, far outside a 12-month cycle, and W2 gets one
                // dated today; W3 gets none. The unit therefore shows two overdue components: W1
                // as 超期 and W3 as 从未检测.
                for ((w, date) in listOf(welds[0] to "2020-01-01", welds[1] to today))
                    api.createNondestructiveTestRecords(CreateNondestructiveTestRecordsRequest(reportId, listOf(w), date, "UT"))
            }
        }
    }

    /**
     * Every job starts from the hub: 金属监督, then the named button.
     */
    private fun open(hubButton: String) {
        click("金属监督")
        click(hubButton)
    }

    /**
     * The plan type, 标准计划 or 周期计划, is chosen after 新建计划.
     */
    private fun newPlan(type: String) {
        tap("新建计划")
        click(type)
    }

    /**
     * Leaves the equipment list showing the matches for 蒸汽 in 一号机组; callers then check what is
     * absent or open the pipe.
     */
    private fun findPipe() {
        open("无损检测")
        click("选择机组")
        click("一号机组")
        type("设备/部件关键词", "蒸汽")
        click("搜索")
        waitForText("主蒸汽管道")
    }

    @Test
    fun findsEquipmentByKeywordInUnit() {
        findPipe()
        // onAllNodes with fetchSemanticsNodes gives an empty list instead of failing when nothing
        // matches, so it proves that the valve from the other unit and the pump without the
        // keyword are absent.
        assert(compose.onAllNodes(hasText("主蒸汽阀门")).fetchSemanticsNodes().isEmpty())
        assert(compose.onAllNodes(hasText("给水泵")).fetchSemanticsNodes().isEmpty())
        click("主蒸汽管道")
        // W3 appearing shows that the pipe's welds have loaded.
        waitForText("W3")
    }

    @Test
    fun recordsTestForTwoWeldsUnderActiveReport() {
        findPipe()
        click("主蒸汽管道")
        // Only W1 and W2 are selected, which leaves W3 without a record; the history counts below
        // check 1, 1, 0.
        click("W1")
        click("W2")
        click("选择报告")
        click("年度检验")
        waitForText("当前报告: 年度检验")
        click("检测方法")
        click("超声检测")
        click("确定")
        // The button label counts the selected welds, so it reads 2 here.
        click("创建检测记录 (2)")
        waitForText("已创建 2 条检测记录")
        // Each of the two recorded rows shows the report date; the i-th 进入 opens a detail listing
        // the report, date and method before going back.
        for (i in 0..1) {
            waitForText("最近检验: 2024-05-01")
            tap("进入", i)
            waitForText("检验报告: 年度检验")
            waitForText("2024-05-01")
            waitForText("超声检测")
            tap("返回")
        }
        runBlocking {
            val api = api(token)
            // Choosing the report in the UI made it the server's active report, and only W1 and W2
            // gained one record each.
            assertEquals(reportId, api.getActiveInspectionReport().body()!!.report!!.id)
            assertEquals(listOf(1, 1, 0), welds.map { api.getWeldLocationTestHistory(it).body()!!.testRecords!!.size })
        }
    }

    @Test
    fun createsStandardAndCyclePlans() {
        open("监督计划")
        waitForText("暂无监督计划")
        newPlan("标准计划")
        type("计划名称", "年度标准计划")
        click("创建")
        waitForText("年度标准计划")
        newPlan("周期计划")
        type("模板名称", "焊口周期计划")
        click("选择机组")
        click("一号机组")
        click("确定")
        click("创建")
        waitForText("焊口周期计划")
        // The cycle plan's summary line names its unit and the standard plan's does not; both
        // start as 草稿.
        waitForText("周期计划 · 草稿 · 一号机组")
        waitForText("标准计划 · 草稿")
    }

    @Test
    fun showsOverdueComponentsOfUnit() {
        open("监督计划")
        newPlan("周期计划")
        click("选择机组")
        click("一号机组")
        click("确定")
        waitForText("超期部件: 2")
        // The W1 line is matched as a substring, since more text may follow 超期.
        waitForText("主蒸汽管道 W1: 超期", substring = true)
        waitForText("主蒸汽管道 W3: 从未检测")
    }
}
