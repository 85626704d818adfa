/*
 * Builds the root screen: a top bar with overview, search, notifications, sync status and logout
 * actions, a bottom bar with one item per Tab, and a body picked from three remembered state
 * values. The showSearch and showDashboard flags are overlays. Each toggle clears the other, so at
 * most one is true, and either one hides the selected tab. Picking any tab clears both flags.
 * Logout only calls Session.clear(), and this composable does nothing else in response.
 */
package store.roboairgroup.scripta.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import store.roboairgroup.scripta.data.Session

@Composable
fun MainScreen() {
    // Uses remember without rememberSaveable, so the tab and overlay choices survive recomposition
    // but reset on configuration changes such as rotation.
    var selectedTab by remember { mutableStateOf(Tab.DEALS) }
    var showSearch by remember { mutableStateOf(false) }
    var showDashboard by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when {
                            // Search wins over overview, which wins over the tab label. The body's
                            // when at the bottom uses the same precedence.
                            showSearch -> "Поиск"
                            showDashboard -> "Обзор"
                            else -> selectedTab.label
                        }
                    )
                },
                actions = {
                    IconButton(onClick = {
                        showDashboard = !showDashboard
                        if (showDashboard) showSearch = false
                    }) {
                        // Opening the overview clears search to keep the overlays exclusive.
                        // Closing it leaves search unchanged.
                        Text("📊", style = MaterialTheme.typography.titleMedium)
                    }
                    // Глобальный поиск — по тапу открывает экран поиска.
                    IconButton(onClick = {
                        showSearch = !showSearch
                        if (showSearch) showDashboard = false
                    }) {
                        Text("🔍", style = MaterialTheme.typography.titleMedium)
                    }
                    // Колокольчик уведомлений.
                    NotificationsBell()
                    // Статус фоновой синхронизации.
                    SyncStatusIndicator()
                    // Выход — сброс сохранённой сессии.
                    IconButton(onClick = { Session.clear() }) {
                        Text("⏻", style = MaterialTheme.typography.titleMedium)
                    }
                }
            )
        },
        bottomBar = {
            NavigationBar {
                // Items follow Tab declaration order. An item shows as selected only when no
                // overlay is open, so while search is showing no tab is highlighted, even though
                // selectedTab still holds its value.
                Tab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = !showSearch && !showDashboard && selectedTab == tab,
                        onClick = {
                            showSearch = false
                            showDashboard = false
                            selectedTab = tab
                        },
                        icon = { Icon(tab.icon, contentDescription = tab.label) },
                        label = { Text(tab.label, fontSize = 10.sp, softWrap = false, maxLines = 1) },
                        alwaysShowLabel = true,
                    )
                }
            }
        }
    ) { inner ->
        val screenPadding = Modifier.padding(inner)
        when {
            // BackHandler is only composed while its branch is active. Back therefore closes the
            // overlay and returns to the remembered tab, but it is not intercepted on a plain tab.
            showSearch -> {
                // Системная кнопка «назад» закрывает экран поиска, но остаёмся в приложении.
                BackHandler { showSearch = false }
                GlobalSearchScreen(modifier = screenPadding)
            }
            showDashboard -> {
                BackHandler { showDashboard = false }
                DashboardScreen(modifier = screenPadding)
            }
            else -> when (selectedTab) {
                // This when must cover every Tab entry, so adding an entry needs a matching branch
                // here.
                Tab.DEALS -> DealsList(modifier = screenPadding)
                Tab.TASKS -> TasksList(modifier = screenPadding)
                Tab.LEADS -> LeadsList(modifier = screenPadding)
                Tab.PROJECTS -> ProjectsList(modifier = screenPadding)
                Tab.COMPANIES -> CompaniesList(modifier = screenPadding)
                Tab.CONTACTS -> ContactsList(modifier = screenPadding)
            }
        }
    }
}
