package store.roboairgroup.scripta

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class CompanyContactScreensTest : AppHarness() {
    private val v = "АО «Вектор»"
    private val r = "ООО «Ромашка»"
    private val a = "Анна Петрова"
    private val o = "Олег Иванов"

    private fun back() = compose.onNodeWithContentDescription("Назад").performClick()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun tap(text: String) {
        waitText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Sorts A–Я, then Я–А through the sort menu; asserts the on-screen order each time. */
    private fun assertSorts(first: String, second: String) {
        waitText(second)
        assertEquals(listOf(first, second), order(second, first))
        click("А–Я")
        pick("Я–А")
        compose.waitForIdle()
        assertEquals(listOf(second, first), order(first, second))
    }

    private fun save(table: String) {
        click("Сохранить")
        waitUntil { absent("Редактировать $table") }
    }

    @Test
    fun companiesListSortsSearchesAndOpensCard() {
        launchLoggedIn()
        click("Компании")
        assertSorts(v, r)
        compose.onNode(hasSetTextAction()).performTextInput("ТОРГОВ") // r's industry, other case
        waitUntil { absent(v) }
        tap(r)
        waitText("Компания")
        back()
        waitText(v)
    }

    @Test
    fun companyCardShowsFieldsOpensContactDealProjectAndSavesEdit() {
        launchLoggedIn()
        exec("INSERT INTO Project (id, name, progress, companyId) VALUES (?, ?, ?, ?)", "pr-1", "Внедрение", 130, "c-1")
        click("Компании")
        tap(r)
        waitText("Розничная торговля")
        listOf("+7 495 123-45-67", "romashka.example", "Москва, ул. Лесная, 5").forEach { compose.onNodeWithText(it).assertExists() }
        tap(a)
        waitText("Закупщик")
        back()
        tap("Поставка оборудования")
        waitText("Демо Пользователь")
        click("‹")
        tap("Внедрение")
        waitText("Проект")
        back()
        waitText("100%") // progress clamped
        compose.onNodeWithContentDescription("Редактировать").performClick()
        field("Название").performTextReplacement(" ООО «Лютик» ")
        field("Телефон").performTextClearance()
        save("компанию")
        assertEquals("ООО «Лютик»", sql("SELECT name FROM Company WHERE id = ? AND phone IS NULL", "c-1") { it.getString(0) })
        waitText("ООО «Лютик»")
    }

    @Test
    fun contactsListSearchesSortsAndCreatesContactWithCompany() {
        launchLoggedIn()
        click("Контакты")
        assertSorts(a, o)
        compose.onNode(hasSetTextAction()).performTextInput("вектор") // o's company
        waitUntil { absent(a) }
        compose.onNodeWithContentDescription("Новый контакт").performClick()
        field("Имя").performTextInput("Мария")
        field("Фамилия").performTextInput("Соколова")
        // The dialog is taller than the default 470dp screen: the picker is squeezed to no height.
        compose.onNodeWithText("Компания: —").performSemanticsAction(SemanticsActions.OnClick)
        pick(v)
        click("Создать")
        val q = "SELECT lastName, companyId, phone FROM Contact WHERE firstName = ?"
        waitUntil { sql(q, "Мария") { 1 } != null }
        assertEquals(listOf("Соколова", "c-2", null), sql(q, "Мария") { c -> List(3) { c.getString(it) } })
        waitText("Мария Соколова")
    }

    @Test
    fun contactCardShowsFieldsSavesEditAndOpensDealAndCompany() {
        launchLoggedIn()
        click("Контакты")
        tap(a)
        waitText("Закупщик")
        listOf("anna@romashka.example", "+7 900 111-22-33", r).forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithContentDescription("Редактировать").performClick()
        field("Должность").performTextReplacement(" Главный закупщик ")
        field("Телефон").performTextClearance()
        save("контакт")
        assertEquals("Главный закупщик", sql("SELECT position FROM Contact WHERE id = ? AND phone IS NULL", "ct-1") { it.getString(0) })
        waitText("Главный закупщик")
        tap("Поставка оборудования")
        waitText("Демо Пользователь")
        click("‹")
        tap(r)
        waitText("Розничная торговля")
        back()
        waitText("Главный закупщик")
    }
}
