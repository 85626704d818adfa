// Stand-in for the BrileFen SDK (not served by any registry): the local schema. Every table
// also gets a text "id" primary key.
package com.brilefen.db.schema

class Schema(val tables: List<Table>)

class Table(val name: String, val columns: List<Column>)

enum class ColumnType { TEXT, INTEGER, REAL }

class Column(val name: String, val type: ColumnType) {
    companion object {
        fun text(name: String) = Column(name, ColumnType.TEXT)
        fun integer(name: String) = Column(name, ColumnType.INTEGER)
        fun real(name: String) = Column(name, ColumnType.REAL)
    }
}
