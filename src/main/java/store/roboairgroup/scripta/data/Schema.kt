package store.roboairgroup.scripta.data

import com.brilefen.db.schema.Column
import com.brilefen.db.schema.Schema
import com.brilefen.db.schema.Table

/**
 * Each table gets a text id column from BrileFen, so none is declared here. Only text, integer
 * and real column types exist. Dates are stored as text, and isDefault is a 0/1 integer. A value
 * like companyId holds another row's id, and nothing here enforces that the row exists. "order" is
 * an SQLite keyword, so queries must quote it. A column added to this list must also be added to
 * the matching synced data.
 */
val AppSchema = Schema(
    listOf(
        Table(
            name = "Deal",
            columns = listOf(
                Column.text("title"), Column.text("description"), Column.real("budget"), Column.text("budgetCurrency"),
                Column.text("stageId"), Column.text("pipelineId"), Column.text("ownerId"), Column.text("companyId"),
                Column.text("contactId"), Column.text("wonAt"), Column.text("closedAt"), Column.text("stageChangedAt"),
                Column.text("expectedCloseAt"), Column.text("lostReason"), Column.text("createdAt"), Column.text("updatedAt"),
            ),
        ),
        Table(
            name = "Stage",
            columns = listOf(
                Column.text("name"), Column.text("color"), Column.integer("order"), Column.text("type"),
                Column.real("probability"), Column.text("pipelineId"),
            ),
        ),
        Table(
            name = "Pipeline",
            columns = listOf(Column.text("name"), Column.integer("isDefault")),
        ),
        Table(
            name = "Company",
            columns = listOf(Column.text("name"), Column.text("industry"), Column.text("phone"), Column.text("website"), Column.text("address")),
        ),
        Table(
            name = "Contact",
            columns = listOf(
                Column.text("firstName"), Column.text("lastName"), Column.text("email"),
                Column.text("phone"), Column.text("position"), Column.text("companyId"),
            ),
        ),
        Table(
            name = "Task",
            columns = listOf(
                Column.text("title"), Column.text("description"), Column.text("status"), Column.text("priority"),
                Column.text("dueDate"), Column.text("projectId"), Column.text("parentId"), Column.text("createdAt"), Column.text("updatedAt"),
                Column.integer("hierarchyLevel"), Column.text("phase"),
            ),
        ),
        Table(
            name = "Lead",
            columns = listOf(
                Column.text("name"), Column.text("email"), Column.text("phone"), Column.text("source"),
                Column.text("status"), Column.text("message"), Column.text("contactId"), Column.text("createdAt"), Column.text("sourceDetail"),
            ),
        ),
        Table(
            name = "Project",
            columns = listOf(Column.text("name"), Column.text("status"), Column.integer("progress"), Column.text("companyId"), Column.text("contactId"), Column.text("dealId"), Column.text("dueDate")),
        ),
        Table(
            name = "User",
            columns = listOf(Column.text("name"), Column.text("email")),
        ),
    ),
)
