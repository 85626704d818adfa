package store.roboairgroup.scripta

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Helpers of the screen tests: server rows, taps, fields, chips and local table reads. */
@Config(qualifiers = "h1000dp") // tall enough that the lists show every seeded row
abstract class ScreenHarness : AppHarness() {
    /** A server row, downloaded by the first sync: call before launchLoggedIn(). */
    fun put(table: String, id: String, vararg kv: Pair<String, Any?>) {
        server.tables.getOrPut(table) { LinkedHashMap() }[id] = JsonObject((kv.toList() + ("id" to id)).associate { (k, v) ->
            k to when (v) { null -> JsonNull; is Number -> JsonPrimitive(v); else -> JsonPrimitive(v.toString()) }
        })
    }

    fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()
    fun click(text: String) { waitText(text); compose.onNodeWithText(text).performClick() }
    /** Taps a dialog's button and waits for the dialog (by its title) to close. */
    fun submit(button: String, title: String) { click(button); gone(title) }
    fun desc(d: String) {
        waitUntil { compose.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(d).performClick()
    }
    fun search(q: String) = compose.onNode(hasSetTextAction()).performTextReplacement(q)
    fun chip(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()
    private lateinit var scenario: ActivityScenario<MainActivity>
    fun start() { scenario = launchLoggedIn() }
    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    fun gone(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** Waits until the first row of query reads expected (columns as text), then asserts it. */
    fun expect(expected: List<String?>, query: String, vararg p: Any?) {
        val read = { sql(query, *p) { c -> (0 until c.columnCount).map { if (c.isNull(it)) null else c.getString(it) } } }
        runCatching { waitUntil { read() == expected } }
        assertEquals(expected, read())
    }
}

class TaskScreensTest : ScreenHarness() {
    private fun tasks() {
        put("Task", "t1", "title" to "Позвонить клиенту", "status" to "TODO", "updatedAt" to "2025-01-01", "dueDate" to "2025-05-01T00:00:00Z")
        put("Task", "t2", "title" to "Отправить счёт", "status" to "DONE", "updatedAt" to "2025-03-01")
        put("Task", "t3", "title" to "Скрытая подзадача", "status" to "TODO", "parentId" to "t1")
        put("Task", "t4", "title" to "Написать отчёт", "status" to "IN_PROGRESS", "updatedAt" to "2025-02-01")
        put("Task", "t5", "title" to "Без статуса", "updatedAt" to "2025-02-02")
        put("Project", "pr-1", "name" to "Внедрение CRM", "status" to "ACTIVE", "progress" to 40)
    }

    @Test
    fun tasksListRootsDoneLastSearchFiltersAndCheckbox() {
        tasks()
        start()
        tab("Задачи")
        waitText("Отправить счёт")
        compose.onNodeWithText("Скрытая подзадача").assertDoesNotExist()
        // Open tasks newest first, done ones last.
        assertTrue(top("Написать отчёт") < top("Позвонить клиенту") && top("Позвонить клиенту") < top("Отправить счёт"))
        chip("Выполненные")
        gone("Позвонить клиенту"); waitText("Отправить счёт")
        chip("Активные") // a NULL status counts as active
        gone("Отправить счёт"); waitText("Без статуса")
        chip("Все")
        // The trimmed query is a case-insensitive substring, Cyrillic included; a blank one shows all.
        search("  ОТЧЁ ")
        gone("Позвонить клиенту"); waitText("Написать отчёт")
        search(" ")
        waitText("Позвонить клиенту")
        compose.onNodeWithText("Позвонить клиенту").onChildren().filterToOne(isToggleable()).performClick()
        expect(listOf("DONE"), "SELECT status FROM Task WHERE id = ?", "t1")
    }

    @Test
    fun newTaskWithProject() {
        tasks()
        start()
        tab("Задачи")
        waitText("Отправить счёт")
        // The add button has no label: the one unlabelled Button on the list.
        compose.onNode(SemanticsMatcher("unlabelled button") {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
                SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }).performClick()
        field("Название").performTextInput("Подготовить КП")
        click("Проект: —")
        click("Внедрение CRM")
        submit("Сохранить", "Новая задача")
        waitText("Подготовить КП")
        expect(listOf("pr-1", "TODO"), "SELECT projectId, status FROM Task WHERE title = ?", "Подготовить КП")
    }

    @Test
    fun taskCardStatusEditSubtask() {
        tasks()
        start()
        tab("Задачи")
        click("Позвонить клиенту")
        waitText("2025-05-01"); waitText("Подзадачи (0/1)")
        click("К выполнению")
        click("В работе")
        expect(listOf("IN_PROGRESS"), "SELECT status FROM Task WHERE id = ?", "t1")
        desc("Редактировать")
        field("Название").performTextReplacement("Позвонить Анне")
        // A cleared due date is stored as NULL, not "" (which the overview would call overdue).
        field("Срок (ГГГГ-ММ-ДД, необязательно)").performTextClearance()
        submit("Сохранить", "Редактировать задачу")
        waitText("Позвонить Анне")
        expect(listOf("Позвонить Анне", null), "SELECT title, dueDate FROM Task WHERE id = ?", "t1")
        click("+ Новая подзадача")
        field("Название").performTextInput("Уточнить адрес")
        submit("Создать", "Новая подзадача")
        waitText("Уточнить адрес")
        expect(listOf("t1", "1", "TODO"), "SELECT parentId, hierarchyLevel, status FROM Task WHERE title = ?", "Уточнить адрес")
        compose.onAllNodes(isToggleable()).onLast().performClick() // createdAt order (the seeded one has none): the new one is last
        expect(listOf("DONE"), "SELECT status FROM Task WHERE title = ?", "Уточнить адрес")
        waitText("Подзадачи (1/2)")
        click("Уточнить адрес")
        waitText("Готово"); gone("Позвонить Анне")
        desc("Назад")
        waitText("Подзадачи (1/2)"); waitText("Позвонить Анне")
        back()
        waitText("Отправить счёт")
    }
}
