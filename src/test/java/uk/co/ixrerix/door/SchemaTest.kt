package uk.co.ixrerix.door

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

import uk.co.ixrerix.door.util.createTables

class SchemaTest {

    @Test
    fun createTablesCreatesBothAndKeepsRows() {
        Door.sqliteDB = File.createTempFile("door", ".db").apply { deleteOnExit() }.path
        createTables()
        transaction {
            Events.insert {
                it[time] = 1
                it[type] = "manual"
            }
        }
        createTables()
        assertEquals(1, transaction { Events.selectAll().count() })
        assertEquals(0, transaction { Photos.selectAll().count() })
    }
}
