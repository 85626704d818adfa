package store.roboairgroup.scripta

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backendstub.BackendServer
import java.io.File
import keystorestub.AndroidKeyStoreStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import store.roboairgroup.scripta.data.Db
import store.roboairgroup.scripta.data.Session

/**
 * Runs the app as the program joins it: a fresh backend stand-in per test, the URL setting pointed
 * at it and the keystore stand-in installed before CrmApp is created from the manifest.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class AppHarness {
    lateinit var server: BackendServer

    @get:Rule(order = 0)
    val env = object : ExternalResource() {
        override fun before() {
            server = BackendServer(File("stubs/backend/seed.json")).start()
            System.setProperty("scripta.backend", server.baseUrl)
            AndroidKeyStoreStub.install()
            // Db and Session are objects that outlive one test's application: start from none.
            Db::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(Db, null)
        }

        override fun after() {
            runCatching { runBlocking { Db.database.disconnect() } }
            // The application's own scope still collects the token flow: end it with the test.
            val app = ApplicationProvider.getApplicationContext<Application>()
            (CrmApp::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(app) as CoroutineScope).cancel()
            server.stop()
            // Compose's AndroidUiDispatcher.Main is one per JVM: a callback it posted and Robolectric
            // drops with the looper after the test leaves it dead for the next tests (AppNotIdle).
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun login() = runBlocking { withContext(Dispatchers.IO) { Session.login(SEED_EMAIL, SEED_PASSWORD) } }

    /** Launches MainActivity logged in as the seed user, once the server's rows have come down. */
    fun launchLoggedIn(): ActivityScenario<MainActivity> {
        val s = launch()
        login()
        waitUntil { sql("SELECT COUNT(*) AS n FROM Stage") { it.getLong(0) } ?: 0 > 0 }
        return s
    }

    fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs, condition)

    fun waitText(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /** Taps an item of the open menu. */
    fun pick(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup())).performClick()

    fun absent(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** The texts in their on-screen order, top first. */
    fun order(vararg texts: String) = texts.sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }

    fun exec(sql: String, vararg params: Any?) = runBlocking { Db.database.execute(sql, params.toList()) }

    fun <T> sql(sql: String, vararg params: Any?, mapper: (android.database.Cursor) -> T): T? =
        runBlocking { Db.database.getOptional(sql, params.toList(), mapper) }

    companion object {
        const val SEED_EMAIL = "demo@scripta.local"
        const val SEED_PASSWORD = "demo123"
    }
}
