package store.roboairgroup.scripta

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import store.roboairgroup.scripta.data.Db

class SyncTest : AppHarness() {
    private fun serverRow(table: String, id: String) = synchronized(server) { server.tables.getValue(table)[id] }

    private fun putServerRow(table: String, id: String, vararg cols: Pair<String, String>) = synchronized(server) {
        val rows = server.tables.getValue(table)
        rows[id] = JsonObject(rows[id].orEmpty() + ("id" to JsonPrimitive(id)) + cols.map { it.first to JsonPrimitive(it.second) })
    }

    private fun waitSync(state: String) = waitUntil {
        compose.onAllNodesWithContentDescription("Синхронизация: $state").fetchSemanticsNodes().isNotEmpty()
    }

    private fun pullToRefresh() = compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown(startY = centerY, endY = centerY + 400f) }

    @Test
    fun serverRowsAppearInListsAfterLogin() {
        putServerRow("Company", "c-9", "name" to "АО «Альфа»")
        launchLoggedIn()
        compose.onNodeWithText("Компании").performClick()
        waitText("АО «Альфа»")
    }

    @Test
    fun newDealReachesServerAsOneTransactionAndQueueEmpties() {
        launchLoggedIn()
        compose.onNodeWithContentDescription("Новая сделка").performClick()
        compose.onNodeWithText("Название сделки").performTextInput("Станки")
        compose.onNodeWithText("Создать").performClick()
        waitUntil { server.writes.isNotEmpty() && runBlocking { Db.database.getNextCrudTransaction() } == null }
        val op = server.writes.single().getValue("ops").jsonArray.single().jsonObject
        assertEquals("PUT", op.getValue("op").jsonPrimitive.content)
        val id = op.getValue("id").jsonPrimitive.content
        assertEquals("Станки", serverRow("Deal", id)?.getValue("title")?.jsonPrimitive?.content)
    }

    @Test
    fun syncStatusShowsConnectedThenErrorWhenBackendIsDown() {
        launchLoggedIn()
        waitSync("подключено")
        server.stop()
        pullToRefresh()
        waitSync("ошибка")
    }

    @Test
    fun pullToRefreshDownloadsChangedServerRow() {
        launchLoggedIn()
        waitText("Поставка оборудования")
        putServerRow("Deal", "d-1", "title" to "Поставка станков")
        pullToRefresh()
        waitText("Поставка станков")
    }

    @Test
    fun tappingUnreadNotificationMarksItReadOnServer() {
        launchLoggedIn()
        waitText("2")
        compose.onNodeWithContentDescription("Уведомления").performClick()
        waitText("Напоминание")
        compose.onNodeWithText("Напоминание").performClick()
        waitText("1")
    }
}
