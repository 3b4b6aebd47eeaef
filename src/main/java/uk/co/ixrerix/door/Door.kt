package uk.co.ixrerix.door

import io.ktor.application.Application
import io.ktor.routing.routing
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty

import uk.co.ixrerix.door.util.createTables

/**
 * The program's settings.
 */
object Door {
    // The Sqlite3 database file, relative to the working directory.
    var sqliteDB = "door.db"
}

/**
 * Starts the door's web server on port 8080.
 */
fun main() {
    createTables()
    // Touching GPIO creates its pins.
    GPIO.lights = false
    embeddedServer(Netty, port = 8080, module = Application::door).start(wait = true)
}

/**
 * The web server's pages and actions.
 */
fun Application.door() {
    routing {
    }
}
