/*
 * Drives the company management screens of the running app and checks each change against the
 * server. Before the activity launches, beforeLaunch registers an admin, and for some tests also a
 * second member of the same company or a seeded department, then signs the admin in. Each test
 * opens its screen through open, acts by tapping and typing, then polls the server with server
 * until the stored data matches what the screen showed. Fields such as member and departmentId are
 * set per test name, so each test depends on beforeLaunch having run for that name.
 */
package com.raldetro

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import com.raldetro.api.ApiService
import com.raldetro.api.CreateDepartmentRequest
import com.raldetro.api.LoginRequest
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Company management jobs (departments, permissions, members, units), each through MainActivity. */
class CompanyManagementTest : AppTest() {
    private lateinit var admin: Account
    /**
     * Set only for editsMemberAndTheirDepartments, which registers y into SomeCo with join = true;
     * in every other test it stays null, so only that test may use it with !!.
     */
    private var member: Account? = null
    /**
     * Id of the seeded 质检部 department; it stays 0 in the two tests that create their own
     * department or unit.
     */
    private var departmentId = 0

    override fun beforeLaunch() {
        admin = register("x", "SomeCo")
        if (testName == "editsMemberAndTheirDepartments") member = register("y", "SomeCo", join = true)
        // Seeding is skipped for the two tests that first expect an empty list (暂无部门 or 暂无机组).
        if (testName != "addsEditsAndDeletesDepartment" && testName != "addsEditsAndDeletesUnit") departmentId = runBlocking {
            api(admin.token).createDepartment(CreateDepartmentRequest("质检部")).body()!!.department!!.id
        }
        signIn(admin)
    }

    private fun open(screen: String) {
        click("企业管理")
        click(screen)
    }

    /**
     * Clears the field first, so it ends up holding only text rather than the prefilled value
     * followed by text.
     */
    private fun retype(label: String, text: String) {
        compose.onNodeWithText(label).performTextClearance()
        type(label, text)
    }

    /** Waits until the server's answer to [read] satisfies [ok]. */
    private fun <T> server(read: suspend ApiService.() -> T, ok: (T) -> Boolean) =
        compose.waitUntil(30_000) { ok(runBlocking { api(admin.token).read() }) }

    @Test
    fun addsEditsAndDeletesDepartment() {
        open("部门管理")
        waitForText("暂无部门")
        tap(hasContentDescription("添加部门"))
        type("部门名称", "质检部")
        type("部门描述", "负责检验")
        click("确定")
        waitForText("成员数：0")
        tap(hasContentDescription("编辑"))
        retype("部门名称", "检验部")
        click("确定")
        waitGone("编辑部门")
        // The rename must reach the server while the description entered at creation survives the
        // edit.
        server({ getDepartments().body()!!.departments!! }) { it.single().name == "检验部" && it.single().description == "负责检验" }
        tap(hasContentDescription("删除"))
        click("删除")
        waitForText("暂无部门")
        server({ getDepartments().body()!!.departments!! }) { it.isEmpty() }
    }

    @Test
    fun savesDepartmentPermissions() {
        open("部门管理")
        tap(hasContentDescription("权限"))
        // company_info and permission have view/edit only, so box 4 is department view, 5 department add
        tap(isToggleable(), 0)
        tap(isToggleable(), 5)
        click("保存")
        // Box 0 turns on view for the first feature; it[2] is the third feature, the department
        // one, where only box 5's add is true.
        server({ getDepartmentPermissions(departmentId).body()!!.features!! }) {
            it[0].permissions["view"] == true && it[2].permissions == mapOf("view" to false, "add" to true, "edit" to false, "delete" to false)
        }
        tap(hasContentDescription("权限"))
        // Reopening the dialog reloads the saved permissions; waiting for more than five boxes
        // ensures index 5 exists before the asserts.
        compose.waitUntil(30_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size > 5 }
        compose.onAllNodes(isToggleable())[0].assertIsOn()
        compose.onAllNodes(isToggleable())[4].assertIsOff()
        compose.onAllNodes(isToggleable())[5].assertIsOn()
    }

    @Test
    fun editsMemberAndTheirDepartments() {
        val id = member!!.user.id
        open("成员管理")
        // Index 1 picks the second clickable 编辑 node; the server check below finds the member by
        // id, not by row.
        tap(hasText("编辑") and hasClickAction(), 1)
        waitForText("金属监督")
        retype("姓名", "张三")
        type("新密码（留空不修改）", "newpass1")
        // The server check below requires status inactive and exactly the category 金属监督, which is
        // what this selectable and the toggle at index 0 must produce.
        tap(isSelectable(), 1)
        tap(isToggleable(), 0)
        click("保存")
        server({ getMembers().body()!!.members!!.single { it.id == id } }) {
            it.user.lastName == "张三" && it.status == "inactive" && it.user.professionalCategories!!.map { c -> c.name } == listOf("金属监督")
        }
        // Logging in as y with the new password through an API call without a token shows the
        // password field changed the stored password.
        assert(runBlocking { api().login(LoginRequest("y", "newpass1")).body()!!.success })
        tap(hasText("所属部门") and hasClickAction(), 1)
        waitForText("暂无部门")
        click("质检部")
        // Tapping 质检部 adds the member to the seeded department, so the member's department list
        // must hold exactly that id.
        server({ getUserDepartments(id).body()!!.departments!! }) { it.map { d -> d.department } == listOf(departmentId) }
        tap(hasContentDescription("移出部门"))
        server({ getUserDepartments(id).body()!!.departments!! }) { it.isEmpty() }
        waitForText("暂无部门")
    }

    @Test
    fun addsEditsAndDeletesUnit() {
        open("机组管理")
        waitForText("暂无机组")
        tap(hasContentDescription("添加机组"))
        compose.onNode(hasText("确定") and hasClickAction()).assertIsNotEnabled()
        type("机组名称", "1号机组")
        type("机组编码", "U1")
        click("确定")
        waitForText("编码：U1")
        tap(hasContentDescription("编辑"))
        retype("机组名称", "2号机组")
        click("确定")
        waitGone("编辑机组")
        server({ getUnits().body()!!.units!! }) { it.single().name == "2号机组" && it.single().code == "U1" }
        tap(hasContentDescription("删除"))
        click("删除")
        waitForText("暂无机组")
        server({ getUnits().body()!!.units!! }) { it.isEmpty() }
    }
}
