/*
 * Drives the metal supervision screens through the UI, then checks both what they show and what
 * the server holds afterwards. beforeLaunch registers and signs in an owner. It then seeds, over
 * the API, one unit, a boiler with one child equipment, a photo of that child and a weld location
 * W-01 on the photo. Each test opens its screen by clicking a chain of labels and acts through
 * typed text and taps. It then reads back over the API with the owner's token to confirm the
 * change reached the server.
 */
package com.raldetro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import com.raldetro.api.CreateEquipmentRequest
import com.raldetro.api.CreateUnitRequest
import com.raldetro.api.CreateWeldLocationRequest
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Metal supervision: weld locations by unit and equipment, inspection reports, service companies.
 */
class MetalSupervisionTest : AppTest() {
    /**
     * The account whose token every API check below uses; set in beforeLaunch.
     */
    private lateinit var owner: Account

    override fun beforeLaunch() {
        // Only the service-company test needs a second company, whose name contains the keyword 华东
        // that the test later searches for.
        if (testName == "addsEditsAndDeletesServiceCompanyFromSearch") register("hd", "华东检测")
        owner = register("ann", "Acme")
        signIn(owner)
        val api = api(owner.token)
        runBlocking {
            // Each id is taken from the entity in the create response, and the !! make a failed
            // call throw at once instead of seeding partial data.
            val unit = api.createUnit(CreateUnitRequest("一号机组")).body()!!.unit!!.id
            val boiler = api.createEquipment(CreateEquipmentRequest("锅炉", code = "B-1", unit = unit)).body()!!.equipment!!.id
            // The child is linked to the boiler through parent, so the unit screen shows one child
            // under 锅炉 and the boiler opens to 过热器.
            val child = api.createEquipment(CreateEquipmentRequest("过热器", code = "SH-1", unit = unit, parent = boiler)).body()!!.equipment!!.id
            // A two-byte part named p.jpg under the form field file; the test uses only the
            // returned photo id.
            val file = MultipartBody.Part.createFormData("file", "p.jpg", byteArrayOf(1, 2).toRequestBody())
            val photo = api.uploadEquipmentPhoto(child, "正面".toRequestBody(), file).body()!!.data!!.id
            // The weld hangs off the photo rather than off the equipment directly, and W-01 is
            // what the drill-down test finally opens.
            api.createWeldLocation(photo, CreateWeldLocationRequest("W-01", 0.5f, 0.5f))
        }
    }

    /**
     * Clicks the labels in order, so each click must reveal the next label; for example,
     * open("金属监督", "焊口位置", "一号机组") goes from hub to list to unit.
     */
    private fun open(vararg texts: String) = texts.forEach { click(it) }

    /**
     * Reads the owner's inspection reports with all three filters null; the !! make a missing body
     * or list throw rather than count as empty.
     */
    private fun reports() = runBlocking { api(owner.token).getInspectionReports(null, null, null).body()!!.reports!! }

    @Test
    fun drillsFromUnitToChildAndOpensWeldDetail() {
        open("金属监督", "焊口位置", "一号机组")
        // The unit screen lists the boiler with its one child; opening the boiler shows 过热器, and
        // the weld entry opens a detail that must show both SH-1 and W-01.
        waitForText("子设备：1 个")
        click("锅炉")
        waitForText("过热器")
        tap("焊口编号")
        waitForText("设备代号：SH-1")
        waitForText("焊口编号：W-01")
    }

    @Test
    fun savesCycleSettingsAndShowsThemAfterReload() {
        open("金属监督", "焊口位置", "一号机组")
        waitForText("锅炉")
        tap("周期设置")
        type("检测周期（月）", "12")
        type("全面检验周期（月）", "72")
        click("保存")
        // After 12 and 72 months are saved, the row shows both values. The equipment tree from the
        // API must carry the same numbers on 锅炉, so the values were sent and not only kept on
        // screen.
        waitForText("检测周期：12 个月　全面检验周期：72 个月")
        val boiler = runBlocking { api(owner.token).getEquipmentTree().body()!!.equipments!!.first { it.name == "锅炉" } }
        assert(boiler.inspectionCycleMonths == 12 && boiler.fullInspectionPeriodMonths == 72)
    }

    @Test
    fun addsEditsAndDeletesInspectionReport() {
        open("金属监督", "检验报告")
        waitForText("暂无检验报告")
        tap("添加报告")
        type("报告标题", "年度检验")
        type("报告编号", "R-001")
        type("检验日期（yyyy-MM-dd）", "2024-05-01")
        // Type and unit are chosen from their menus, whose labels read 未选择 until a choice is made,
        // and then the form is saved.
        open("报告类型：未选择", "定期检验报告", "机组：未选择", "一号机组", "保存")
        waitForText("类型：定期检验报告")
        waitForText("机组：一号机组")
        tap("编辑")
        // The title field keeps the old text, so it is cleared first; the stored title must then
        // be exactly 年度复检.
        compose.onNodeWithText("报告标题").performTextClearance()
        type("报告标题", "年度复检")
        open("已提交", "保存")
        waitForText("状态：已提交")
        // single() also fails if the edit created a second report instead of changing the first,
        // and R-001 must come through the edit unchanged.
        assert(reports().single().let { it.title == "年度复检" && it.status == "submitted" && it.reportNumber == "R-001" })
        tap("删除")
        // Deletion takes two presses of 删除; the empty text on screen and the empty API list must
        // both follow.
        click("删除")
        waitForText("暂无检验报告")
        assert(reports().isEmpty())
    }

    @Test
    fun addsInspectionReportWithAttachment() {
        open("金属监督", "检验报告")
        tap("添加报告")
        type("报告标题", "射线检测")
        click("附件：选择文件")
        // The file picker is answered through Robolectric's shadow of the activity: the intent the
        // app started for a result is returned with RESULT_OK and a file URI.
        val activity = shadowOf(compose.activity)
        // Three bytes, so the stored attachmentSize must be 3.
        val file = File(context.filesDir, "rt.pdf").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitForText("附件：rt.pdf")
        click("保存")
        // The dialog title disappearing shows that the form closed after saving; the attachment
        // name must then also appear in the list.
        waitGone("添加检验报告")
        waitForText("附件：rt.pdf")
        val report = reports().single()
        assert(report.attachmentName == "rt.pdf" && report.attachmentSize == 3L)
    }

    @Test
    fun reportFormShowsServerRefusalAndStaysOpen() {
        open("金属监督", "检验报告")
        tap("添加报告")
        type("报告标题", "年度检验")
        // The date uses slashes, so saving is refused with the format message, and no report may
        // be stored.
        type("检验日期（yyyy-MM-dd）", "2024/05/01")
        click("保存")
        waitForText("检验日期格式应为 yyyy-MM-dd")
        assert(reports().isEmpty())
    }

    @Test
    fun addsEditsAndDeletesServiceCompanyFromSearch() {
        open("金属监督", "服务公司")
        waitForText("暂无服务公司")
        tap("添加服务公司")
        type("企业名称", "华东")
        // Searching by part of the name lists 华东检测, the company registered in beforeLaunch, and
        // clicking it picks that company.
        open("搜索", "华东检测")
        type("描述", "焊口检测")
        click("添加")
        waitGone("添加服务公司")
        waitForText("焊口检测")
        tap("编辑")
        // A date in the past, so the row must mark the company 已过期.
        type("到期日期（yyyy-MM-dd）", "2020-01-01")
        click("保存")
        waitForText("到期日期：2020-01-01（已过期）")
        tap("删除")
        click("删除")
        waitForText("暂无服务公司")
        // Deleted on screen must also mean deleted on the server: the owner's service-company list
        // is empty.
        assert(runBlocking { api(owner.token).getServiceCompanies().body()!!.serviceCompanies!!.isEmpty() })
    }
}
