package uk.co.ixrerix.door.util

import java.sql.DriverManager

import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction

import uk.co.ixrerix.door.Door
import uk.co.ixrerix.door.Events
import uk.co.ixrerix.door.Photos

/**
 * A utility program (which runs the main method of this file) which creates the tables in our Sqlite3 database,
 * and then prints the database's schema.
 */
fun main() {
    // Tables must exist before the schema is dumped, so creation runs first.
    createTables()
    dumpSchema()
}

fun createTables() {
    // The lambda opens a new SQLite connection each time Exposed needs one, using the file path in
    // Door.sqliteDB.
    val db = Database.connect({ DriverManager.getConnection("jdbc:sqlite:${Door.sqliteDB}") })

    transaction(db) {
        // SchemaUtils.create only adds tables that are missing, so running this again leaves
        // existing tables and data alone.
        SchemaUtils.create(Events, Photos)
    }
}

fun dumpSchema() {
    // The shell pipes the sqlite3 schema through sed, which breaks each column, REFERENCES and
    // CONSTRAINT onto its own indented line.
    val command = arrayOf(
        "sh", "-c", "sqlite3 ${Door.sqliteDB} .schema | sed -e 's/(/(\\n    /'  " +
                "-e 's/, /,\\n    /g' -e 's/);/\\n);\\n/' -e 's/REFERENCES/\\n        REFERENCES/g' " +
                "-e 's/CONSTRAINT/\\n    CONSTRAINT/g'\n"
    )
    // The process is started but not waited for, so main may return before the schema has been
    // printed.
    ProcessBuilder(*command).inheritIO().start()
}
