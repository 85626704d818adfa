package store.roboairgroup.scripta

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import store.roboairgroup.scripta.data.Session

class SessionTest : AppHarness() {
    private fun localRows(table: String) = sql("SELECT COUNT(*) FROM $table") { it.getLong(0) }

    @Test
    fun startShowsLoginThenMainScreenWithStoredToken() {
        launch().use { waitText("Войти") }
        login()
        // A new process reads the token back from storage; the relaunched activity opens on MainScreen.
        Session.init(ApplicationProvider.getApplicationContext<Application>())
        assertNotNull(Session.token())
        launch()
        waitText("Сделки")
        assertTrue(compose.onAllNodesWithText("Войти").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun loginWithSeedUserShowsMainScreen() {
        launch()
        compose.onNodeWithText("Войти").assertIsNotEnabled()
        compose.onNodeWithText("Email").performTextInput(SEED_EMAIL)
        compose.onNodeWithText("Пароль").performTextInput("wrong")
        compose.onNodeWithText("Войти").performClick()
        waitText("Неверный email или пароль")
        assertNull(Session.token())
        compose.onNodeWithText("Пароль").performTextReplacement(SEED_PASSWORD)
        compose.onNodeWithText("Войти").performClick()
        waitText("Сделки")
        assertNotNull(Session.token())
        assertEquals("u-1", Session.userId())
        waitText("Поставка оборудования")
    }

    @Test
    fun logoutShowsLoginAndClearsLocalTables_secondLoginSyncsAgain() {
        launchLoggedIn()
        compose.onNodeWithText("⏻").performClick()
        waitText("Войти")
        assertNull(Session.token())
        waitUntil { localRows("Stage") == 0L && localRows("Deal") == 0L }
        login()
        waitUntil { localRows("Deal") == 1L }
    }
}
