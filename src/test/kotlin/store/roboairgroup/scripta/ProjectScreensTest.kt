package store.roboairgroup.scripta

import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

class ProjectScreensTest : ScreenHarness() {
    private fun projects() {
        put("Project", "pr-1", "name" to "Внедрение CRM", "status" to "ACTIVE", "progress" to 40, "companyId" to "c-1", "dealId" to "d-1")
        put("Project", "pr-2", "name" to "Аудит склада", "status" to "ON_HOLD")
        put("Deal", "d-2", "title" to "Обучение персонала", "stageId" to "s-1", "pipelineId" to "p-1")
        start()
        tab("Проекты")
    }

    @Test
    fun projectsListSearchChipsAndNewProject() {
        projects()
        waitText("Аудит склада")
        // The search also matches the company name and the status label, case-insensitively.
        search("РОМАШКА")
        gone("Аудит склада"); waitText("Внедрение CRM")
        search("на паузе")
        gone("Внедрение CRM"); waitText("Аудит склада")
        search("")
        chip("На паузе")
        gone("Внедрение CRM")
        chip("На паузе") // the selected chip tapped again shows all
        waitText("Внедрение CRM")
        desc("Новый проект")
        field("Название").performTextInput("Ремонт офиса")
        submit("Создать", "Новый проект")
        waitText("Ремонт офиса")
        expect(listOf("ACTIVE", "0"), "SELECT status, progress FROM Project WHERE name = ?", "Ремонт офиса")
    }

    @Test
    fun projectCardStatusDealLinkAndEdit() {
        projects()
        click("Внедрение CRM")
        waitText("Прогресс: 40%")
        click("Активный")
        click("Завершён")
        expect(listOf("COMPLETED"), "SELECT status FROM Project WHERE id = ?", "pr-1")
        click("Поставка оборудования")
        waitText("Демо Пользователь") // the deal card's owner
        back()
        waitText("Прогресс: 40%")
        desc("Редактировать")
        field("Прогресс (0..100)").performTextReplacement("250")
        click("Компания: ООО «Ромашка»")
        click("АО «Вектор»")
        click("Сделка: Поставка оборудования")
        click("Обучение персонала")
        submit("Сохранить", "Редактировать проект")
        // 250 is stored as 100.
        expect(listOf("100", "c-2", "d-2"), "SELECT progress, companyId, dealId FROM Project WHERE id = ?", "pr-1")
        waitText("Прогресс: 100%"); waitText("АО «Вектор»"); waitText("Обучение персонала")
    }
}
