package store.roboairgroup.scripta

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchOverviewScreensTest : AppHarness() {
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y // unclipped: the future row is off-screen

    /** A node whose text is [s] once ru-RU group separators (U+00A0, U+202F) read as spaces. */
    private fun money(s: String) = compose.onNode(SemanticsMatcher(s) { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.replace('\u00A0', ' ').replace('\u202F', ' ') == s }
    }).assertExists()

    @Test
    fun globalSearchGroupsHitsByTypeOpensCardAndKeepsQueryOnBack() {
        launchLoggedIn()
        compose.onNodeWithText("🔍").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("о")
        compose.onNodeWithText("Введите запрос").assertExists() // one letter runs no search
        // "ов": the deal's title, both contacts' names, r's industry ("торговля").
        compose.onNode(hasSetTextAction()).performTextInput("в")
        waitText("Контакты (2)")
        assertTrue(top("Сделки (1)") < top("Контакты (2)"))
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Компании (1)"))
        compose.onNodeWithText("ООО «Ромашка»").performClick()
        waitText("Розничная торговля")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitText("Контакты (2)")
    }

    @Test
    fun overviewSumsOpenDealsByStageAndMarksOverdueTasks() {
        launchLoggedIn()
        val deal = "INSERT INTO Deal (id, title, budget, budgetCurrency, stageId, closedAt) VALUES (?, ?, ?, 'RUB', ?, ?)"
        exec(deal, "d-2", "Б", 1000000.5, "s-2", null)
        exec(deal, "d-3", "В", 5000.0, "s-1", null)
        exec(deal, "d-4", "Г", 777.0, "s-1", "2025-02-01") // closed
        val task = "INSERT INTO Task (id, title, status, dueDate) VALUES (?, ?, ?, ?)"
        val today = LocalDate.now()
        val later = today.plusDays(3).toString()
        exec(task, "t-1", "Позвонить", "TODO", "${today.minusDays(3)}T09:00:00Z")
        exec(task, "t-2", "Отчёт", "IN_PROGRESS", later)
        exec(task, "t-3", "Архив", "DONE", today.minusDays(5).toString())
        compose.onNodeWithText("📊").performClick()
        waitText("Открытые сделки: 3")
        waitText("Открытые задачи: 2")
        listOf("1 255 000 ₽", "2 · 1 250 000 ₽", "1 · 5 000 ₽").forEach(::money)
        assertTrue(compose.onAllNodesWithText("Архив").fetchSemanticsNodes().isEmpty())
        assertEquals(1, compose.onAllNodesWithText("просрочено").fetchSemanticsNodes().size)
        assertTrue(top("просрочено") < top(later)) // under the past task, not the future one
    }
}
