package store.roboairgroup.scripta

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test
import org.robolectric.annotation.Config

class DealScreensTest : AppHarness() {
    private fun deal(id: String, title: String, budget: Double, stage: String, updated: String, closed: String? = null) =
        exec("INSERT INTO Deal (id, title, budget, budgetCurrency, stageId, pipelineId, updatedAt, closedAt) VALUES (?, ?, ?, 'RUB', ?, 'p-1', ?, ?)",
            id, title, budget, stage, updated, closed)

    private fun gone(text: String) = compose.onAllNodesWithText(text).assertCountEquals(0)
    private fun fab() = compose.onAllNodesWithContentDescription("Новая сделка").fetchSemanticsNodes().isNotEmpty()
    private fun newDeal() {
        waitUntil { fab() }
        compose.onNodeWithContentDescription("Новая сделка").performClick()
    }
    private fun col(col: String, id: String) = sql("SELECT $col FROM Deal WHERE id = ?", id) { it.getString(0) }

    /** Deletes rows locally and waits until the server and the local table both lack them. */
    private fun wipe(table: String, where: String, vararg p: Any?, onServer: (JsonObject) -> Boolean) {
        exec("DELETE FROM $table WHERE $where", *p)
        waitUntil {
            synchronized(server) { server.tables[table].orEmpty().values.none(onServer) } &&
                sql("SELECT COUNT(*) FROM $table WHERE $where", *p) { it.getLong(0) } == 0L
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp") // room for three cards; no dialog here (dialog text fields freeze with size qualifiers)
    fun dealsListShowsOpenDealsWithSearchChipsSortAndMoney() {
        launchLoggedIn()
        deal("d-4", "Закрытая", 5.0, "s-1", "2025-01-20", closed = "2025-01-21")
        deal("d-2", "Ясень", 1234567.89, "s-1", "2025-01-14")
        deal("d-3", "Берёза", 100.0, "s-1", "2025-01-13")
        waitText("Берёза")
        gone("Закрытая")
        val p = "Поставка оборудования"
        assertEquals(listOf(p, "Ясень", "Берёза"), order(p, "Ясень", "Берёза"))
        // Budget is truncated and grouped by ru-RU (non-breaking or narrow spaces).
        val money = Regex("1[\u00A0\u202F ]234[\u00A0\u202F ]567 ₽")
        compose.onNode(SemanticsMatcher("money") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { money.matches(it.text) }
        }).assertExists()
        compose.onNodeWithText("Сначала свежие").performClick()
        pick("По бюджету")
        compose.waitForIdle()
        assertEquals(listOf("Ясень", p, "Берёза"), order(p, "Ясень", "Берёза"))
        compose.onNodeWithText("По бюджету").performClick()
        pick("По названию")
        compose.waitForIdle()
        assertEquals(listOf("Берёза", p, "Ясень"), order(p, "Ясень", "Берёза"))
        compose.onAllNodesWithText("Новая")[0].performClick() // the chip comes before the cards
        waitUntil { compose.onAllNodesWithText(p).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("бер")
        waitUntil { compose.onAllNodesWithText("Ясень").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Берёза").assertExists()
    }

    @Test
    fun newDealGoesToDefaultPipelineFirstStageOwnedByUser() {
        launchLoggedIn()
        newDeal()
        compose.onNodeWithText("Название сделки").performTextInput("Монтаж")
        compose.onNodeWithText("Бюджет, ₽").performTextInput("1 500,75") // ru-RU grouping and decimal comma
        compose.onNodeWithText("Компания: —").performClick()
        pick("АО «Вектор»")
        compose.onNodeWithText("Создать").performClick()
        val q = "SELECT pipelineId, stageId, ownerId, companyId, budget FROM Deal WHERE title = ?"
        waitUntil { sql(q, "Монтаж") { 1 } != null }
        val row = sql(q, "Монтаж") {
            listOf(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getDouble(4))
        }
        assertEquals(listOf("p-1", "s-1", "u-1", "c-2", 1500.75), row)
        waitText("Монтаж")
    }

    @Test
    fun createDealErrorsShowInDialogWhenStagesOrPipelineMissing() {
        launchLoggedIn()
        wipe("Stage", "pipelineId = ?", "p-1") { it["pipelineId"] == JsonPrimitive("p-1") }
        newDeal()
        compose.onNodeWithText("Название сделки").performTextInput("Без стадий")
        compose.onNodeWithText("Создать").performClick()
        waitText("В воронке нет стадий. Дождитесь синхронизации и повторите.")
        wipe("Pipeline", "1 = 1") { true }
        compose.onNodeWithText("Создать").performClick()
        waitText("Нет воронки продаж. Дождитесь синхронизации и повторите.")
        assertEquals(0L, sql("SELECT COUNT(*) FROM Deal WHERE title = ?", "Без стадий") { it.getLong(0) })
    }

    @Test
    fun dealCardShowsFieldsChangesStageOpensProjectAndSavesEdit() {
        launchLoggedIn()
        exec("UPDATE Deal SET budget = 1500.75 WHERE id = ?", "d-1")
        exec("INSERT INTO Project (id, name, progress, dealId) VALUES (?, ?, ?, ?)", "pr-1", "Пусконаладка", 40, "d-1")
        waitText("Поставка оборудования")
        compose.onNodeWithText("Поставка оборудования").performClick()
        waitText("Демо Пользователь")
        compose.onNodeWithText("ООО «Ромашка»").assertExists()
        compose.onNodeWithText("Анна Петрова").assertExists()
        compose.onNodeWithText("Переговоры").performClick()
        pick("Договор")
        waitUntil { col("stageId", "d-1") == "s-3" }
        waitText("Договор")
        compose.onNodeWithText("Пусконаладка · 40%").performClick()
        waitText("Пусконаладка")
        compose.onNodeWithText("Проект").assertExists()
        compose.onNodeWithContentDescription("Назад").performClick()
        waitText("Демо Пользователь")
        compose.onNodeWithText("✎").performClick()
        compose.onNode(hasText("Название *") and hasSetTextAction()).performTextReplacement("Поставка станков")
        compose.onNodeWithText("Сохранить").performClick()
        waitUntil { col("title", "d-1") == "Поставка станков" }
        assertEquals("1500.75", col("budget", "d-1")) // the fraction survives an edit of the title
        waitUntil { compose.onAllNodesWithText("Редактировать сделку").fetchSemanticsNodes().isEmpty() }
        waitText("Поставка станков")
        compose.onNodeWithText("‹").performClick()
        waitUntil { fab() }
    }
}
