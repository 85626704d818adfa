/*
 * Six entity kinds, each with a Russian plural display label.
 */
package store.roboairgroup.scripta.ui

enum class EntityType(val label: String) {
    DEAL("Сделки"),
    CONTACT("Контакты"),
    COMPANY("Компании"),
    LEAD("Лиды"),
    TASK("Задачи"),
    PROJECT("Проекты"),
}
