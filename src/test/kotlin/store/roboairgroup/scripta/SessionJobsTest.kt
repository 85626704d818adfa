package store.roboairgroup.scripta

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import store.roboairgroup.scripta.data.Session

class SessionJobsTest : AppHarness() {
    @Test
    fun j2_loginWithSeedUserShowsMainScreen() {
        launch()
        compose.onNodeWithText("Войти").assertIsNotEnabled()
        compose.onNodeWithText("Email").performTextInput(SEED_EMAIL)
        compose.onNodeWithText("Пароль").performTextInput(SEED_PASSWORD)
        compose.onNodeWithText("Войти").performClick()
        waitText("Сделки")
        assertNotNull(Session.token())
        assertEquals("u-1", Session.userId())
        waitText("Поставка оборудования")
    }
}
