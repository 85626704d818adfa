package store.roboairgroup.scripta.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.ui.graphics.vector.ImageVector

/** Bottom-bar tabs of MainScreen, in display order. */
enum class Tab(val label: String, val icon: ImageVector) {
    DEALS("Сделки", Icons.Filled.Handshake),
    TASKS("Задачи", Icons.Filled.TaskAlt),
    LEADS("Лиды", Icons.Filled.PersonAdd),
    PROJECTS("Проекты", Icons.Filled.Folder),
    COMPANIES("Компании", Icons.Filled.Business),
    CONTACTS("Контакты", Icons.Filled.Contacts),
}
