/*
 * Covers the start, sign-in, sign-up and company screens through the UI. beforeLaunch picks the
 * accounts each test needs by test name. start is the account signed in before launch, and owner
 * exists only so that there is a company to find. Tests that register no start account, such as
 * logsIn and registers, begin signed out.
 */
package com.raldetro

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Start, sign-in, sign-up and company jobs, each through MainActivity. */
class StartTest : AppTest() {
    /**
     * Null leaves the app signed out; otherwise this account is signed in before launch.
     */
    private var start: Account? = null
    private var owner: Account? = null

    override fun beforeLaunch() {
        // carol is registered but not signed in, so logsIn starts at the login screen with a valid
        // account to reach.
        when (testName) {
            "signedInWithoutCompanyGoesToCompanySelect", "createsCompany" -> start = register("alice")
            "signedInWithCompanyGoesToDashboardWithTabsAndHubs" -> start = register("bob", "Acme")
            "logsIn" -> register("carol")
            "findsAndJoinsCompany" -> { owner = register("erin", "Acme Steel"); start = register("dave") }
        }
        start?.let { signIn(it) }
    }

    @Test
    fun signedOutStartsAtLogin() {
        waitForText("没有账号？注册")
    }

    @Test
    fun signedInWithoutCompanyGoesToCompanySelect() {
        waitForText("您还没有加入任何企业")
    }

    @Test
    fun signedInWithCompanyGoesToDashboardWithTabsAndHubs() {
        // Every hub and tab label must appear for a user who belongs to a company.
        for (text in listOf("企业管理", "设备管理", "金属监督", "特种设备", "首页", "保单", "权益", "公积金", "理赔")) waitForText(text)
        compose.onNodeWithContentDescription("头像").assertExists()
    }

    @Test
    fun logsIn() {
        click("登录")
        // A login with both fields empty is refused with a prompt for both.
        waitForText("请输入用户名和密码")
        type("用户名/邮箱", "carol")
        type("密码", "wrong")
        click("登录")
        // Matched as a substring, since the refusal text may carry more around it.
        waitForText("用户名或密码错误", substring = true)
        compose.onNodeWithText("密码").performTextClearance()
        type("密码", "pass1234")
        click("登录")
        waitForText("您还没有加入任何企业")
    }

    @Test
    fun registers() {
        click("没有账号？注册")
        // Two mistakes at once: the email frank has no @, and the confirmation pass0000 differs
        // from the password.
        for ((label, value) in listOf("用户名" to "frank", "邮箱" to "frank", "姓名" to "Frank", "手机号" to "139", "密码" to "pass1234", "确认密码" to "pass0000")) type(label, value)
        click("注册")
        // the server refuses two fields: each shows its own error, read from the answer's errors
        waitForText("两次输入的密码不一致")
        // Both wrong fields are cleared and retyped, after which registration succeeds.
        for ((label, value) in listOf("邮箱" to "frank@example.com", "确认密码" to "pass1234")) {
            compose.onNodeWithText(label).performTextClearance()
            type(label, value)
        }
        click("注册")
        waitForText("您还没有加入任何企业")
        // Registering also signs the user in, so a token is stored.
        assert(runBlocking { prefs.getAuthTokenSync() } != null)
    }

    @Test
    fun findsAndJoinsCompany() {
        click("加入企业")
        type("企业名称", "Acme")
        click("搜索")
        // Searching by part of the name finds the owner's company, Acme Steel.
        waitForText("Acme Steel")
        click("加入")
        waitForText("企业管理")
    }

    @Test
    fun createsCompany() {
        click("创建企业")
        type("企业名称", "Baosteel Works")
        click("创建")
        waitForText("企业管理")
        // The company created through the UI is the one the server now returns for the signed-in
        // token.
        assert(runBlocking { api(prefs.getAuthTokenSync()).getMyCompany().body()!!.company!!.name } == "Baosteel Works")
    }
}
