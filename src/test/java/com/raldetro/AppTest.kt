package com.raldetro

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.raldetro.api.ApiService
import com.raldetro.api.CreateCompanyRequest
import com.raldetro.api.JoinCompanyRequest
import com.raldetro.api.RegisterRequest
import com.raldetro.database.AppDatabase
import com.raldetro.models.User
import com.raldetro.stubs.StubServer
import com.raldetro.utils.PreferencesManager
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Runs MainActivity against a fresh server stand-in: the app's api_base_url setting points at it
 * before the activity starts. Subclasses set up users and data in [beforeLaunch].
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val server = StubServer()
    protected lateinit var baseUrl: String
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected val prefs get() = PreferencesManager(context)

    /** The running test method's name, for per-test setup in [beforeLaunch]. */
    protected lateinit var testName: String

    private val setup = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                testName = description.methodName
                baseUrl = server.start()
                try {
                    runBlocking { prefs.clearAuth(); prefs.saveApiBaseUrl(baseUrl) }
                    kotlin.concurrent.thread { AppDatabase.getDatabase(context).clearAllTables() }.join()
                    beforeLaunch()
                    base.evaluate()
                } finally {
                    server.shutdown()
                }
            }
        }
    }

    /** Composition coroutines run queued on the test thread, the main thread, as in the app. */
    @OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
    val compose = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    open fun beforeLaunch() {}

    /** The app's ApiService on the stand-in, sending [token] when given. */
    protected fun api(token: String? = null): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", "Token $token").build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    /** Registers [username] (password "pass1234"); with [company] it also creates or joins it. */
    protected fun register(username: String, company: String? = null, join: Boolean = false): Account = runBlocking {
        val body = api().register(RegisterRequest(username, "$username@example.com", username, "13800000000", "pass1234", "pass1234")).body()!!
        val account = Account(body.user!!, body.token!!)
        if (company != null) {
            val api = api(account.token)
            if (join) api.joinCompany(JoinCompanyRequest(api.searchCompanies(company).body()!!.companies!!.first().id))
            else api.createCompany(CreateCompanyRequest(company))
        }
        account
    }

    /** Stores a sign-in the way AuthViewModel does, so the app starts signed in as [account]. */
    protected fun signIn(account: Account) = runBlocking {
        prefs.saveAuthToken(account.token)
        prefs.saveUserInfo(account.user.id.toString(), account.user.username, account.user.email)
    }

    /** Waits for [text] on screen; on a timeout the screen's semantics tree goes to the report. */
    protected fun waitForText(text: String, substring: Boolean = false) = try {
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown in:\n" + compose.onRoot().printToString(), e)
    }

    protected fun click(text: String) = tap(hasText(text) and hasClickAction())

    /** Invokes the click action of the [index]th node described as [description] once it shows. */
    protected fun tap(description: String, index: Int = 0) = tap(hasContentDescription(description), index)

    protected fun tap(matcher: SemanticsMatcher, index: Int = 0) {
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size > index }
        compose.onAllNodes(matcher)[index].performSemanticsAction(SemanticsActions.OnClick)
    }

    protected fun waitGone(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Waits for [condition] (on the server, the socket, the database) while the app's main-thread work runs. */
    protected fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    /** The first view of [type] in the activity's window, e.g. one that an AndroidView holds. */
    protected fun <T : View> view(type: Class<T>, v: View = compose.activity.window.decorView): T? =
        type.cast(v.takeIf(type::isInstance)) ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { view(type, g.getChildAt(it)) } }

    protected fun type(label: String, text: String) {
        waitForText(label)
        compose.onNodeWithText(label).performTextInput(text)
    }

    data class Account(val user: User, val token: String)
}
