/*
 * Each composable draws one fixed Russian string, or the add icon described by such a string, so
 * callers place these pieces without repeating the text.
 */
package store.roboairgroup.scripta.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Texts of ContactsList's FAB and NewContactDialog.

@Composable fun AddContactIcon() = Icon(Icons.Filled.Add, contentDescription = "Новый контакт")
@Composable fun NewContactTitle() = Text("Новый контакт")
@Composable fun FirstNameLabel() = Text("Имя")
@Composable fun LastNameLabel() = Text("Фамилия")
@Composable fun PositionLabel() = Text("Должность")
@Composable fun EmailLabel() = Text("Email")
@Composable fun PhoneLabel() = Text("Телефон")
/**
 * Only the button labels are here; the buttons and their actions belong to the caller.
 */
@Composable fun NewContactConfirmLabel() = Text("Создать")
@Composable fun NewContactCancelLabel() = Text("Отмена")
