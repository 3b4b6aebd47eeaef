/*
 * Runs a web server for a door camera: a live snapshot, an MJPEG stream, a paged history of
 * recorded events with their photos, a button that records an event by hand, and buttons that
 * switch the lights. Door.capture runs the camera as a separate process and reads the JPEG from
 * its standard output. Door.record stores an Events row and a Photos row that points to it. The
 * main function creates the tables and touches GPIO so that its door listener is set up, then
 * blocks serving requests. Each handler reads the database through a transaction helper, or reads
 * and sets GPIO.lights.
 */
package uk.co.ixrerix.door

import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.features.NotFoundException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.resources
import io.ktor.http.content.static
import io.ktor.request.header
import io.ktor.response.respondBytes
import io.ktor.response.respondBytesWriter
import io.ktor.response.respondRedirect
import io.ktor.routing.get
import io.ktor.routing.post
import io.ktor.routing.routing
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeStringUtf8

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.img

import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

import uk.co.ixrerix.door.util.createTables
import uk.co.ixrerix.door.util.optionalIntParameter
import uk.co.ixrerix.door.util.requiredIntParameter
import uk.co.ixrerix.door.util.respondHtmlTemplate2
import uk.co.ixrerix.door.util.suspendTransaction

/**
 * The program's settings, the camera and the recording of door events.
 */
object Door {
    // The Sqlite3 database file, relative to the working directory.
    var sqliteDB = "door.db"

    /**
     * Takes one still with the Pi camera, and returns it as JPEG.
     */
    fun capture(): ByteArray {
        // The output "-" sends the image to standard output, which is read below. Standard error
        // is inherited, so the camera's messages go to the server's own error stream rather than
        // into a pipe that nothing reads.
        val process = ProcessBuilder("libcamera-still", "-n", "-t", "1", "-o", "-")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Reads until the process closes its output, so the call blocks for the whole capture.
        return process.inputStream.use { it.readBytes() }
    }

    /**
     * Records an event of this type ("door" or "manual") now, with a photo.
     */
    fun record(type: String) {
        // The camera runs before the transaction opens, so the transaction covers only the two
        // inserts.
        val jpeg = capture()
        // Both inserts share one transaction, so an event and its photo are stored together or not
        // at all.
        transaction {
            // The new event's id is kept, because the photo row must reference it.
            val event = Events.insertAndGetId {
                it[time] = System.currentTimeMillis()
                it[Events.type] = type
            }
            Photos.insert {
                it[Photos.event] = event
                it[Photos.jpeg] = jpeg
            }
        }
    }
}

/**
 * Starts the door's web server on port 8080.
 */
fun main() {
    // The tables must exist before any request or door event touches them.
    createTables()
    // Touching GPIO creates its pins.
    GPIO.lights = false
    // wait = true keeps main blocked for as long as the server runs.
    embeddedServer(Netty, port = 8080, module = Application::door).start(wait = true)
}

/**
 * The web server's pages and actions.
 */
fun Application.door() {
    routing {
        static("/style") {
            resources("style")
        }
        get("/") {
            call.respondHtmlTemplate2(DoorTemplate(DoorTemplate.SNAPSHOT)) {
                pageTitle { +"Snapshot" }
                content { img(src = "/snapshot.jpg") }
            }
        }
        get("/snapshot.jpg") {
            // Each request runs a fresh capture, and nothing is cached.
            call.respondBytes(Door.capture(), ContentType.Image.JPEG)
        }
        get("/stream") {
            call.respondHtmlTemplate2(DoorTemplate(DoorTemplate.STREAM)) {
                pageTitle { +"Stream" }
                content { img(src = "/stream.mjpg") }
            }
        }
        // One still after another, until a write fails because the client has gone.
        get("/stream.mjpg") {
            // With multipart/x-mixed-replace, the browser replaces the image with each new part.
            // The boundary "frame" matches the "--frame" line written for each part.
            call.respondBytesWriter(ContentType.parse("multipart/x-mixed-replace; boundary=frame")) {
                while (true) {
                    // The capture blocks, so it runs on the IO dispatcher rather than on the
                    // thread running the response writer.
                    val jpeg = withContext(Dispatchers.IO) { Door.capture() }
                    writeStringUtf8("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n")
                    writeFully(jpeg)
                    writeStringUtf8("\r\n")
                    // Flushing sends each frame as soon as it is written. A write to a closed
                    // connection throws, and that ends the loop.
                    flush()
                }
            }
        }
        // The events, newest first, a page of 20 at a time.
        get("/history") {
            // A missing page number means 0. The offset is page * 20, so page 2 skips 40 rows.
            val page = call.optionalIntParameter("page", 0)
            // The inner join lists only events that have a photo.
            val events = suspendTransaction {
                (Events innerJoin Photos).selectAll().orderBy(Events.time, SortOrder.DESC).limit(20, page * 20L)
                    .map { Triple(Date(it[Events.time]), it[Events.type], it[Photos.id]) }
            }
            call.respondHtmlTemplate2(DoorTemplate(DoorTemplate.HISTORY)) {
                pageTitle { +"History" }
                content {
                    for ((time, type, photo) in events) {
                        div("event") {
                            +"$time $type"
                            img(src = "/photo/$photo")
                        }
                    }
                    // A full page may mean more events remain. With 21 events, page 0 shows 20
                    // rows and the link, and page 1 shows 1 row with no link.
                    if (events.size == 20) {
                        a(href = "/history?page=${page + 1}") { +"Older" }
                    }
                }
            }
        }
        get("/photo/{id}") {
            val id = call.requiredIntParameter("id")
            val jpeg = suspendTransaction { Photos.select { Photos.id eq id }.singleOrNull()?.get(Photos.jpeg) }
            // A missing row gives null, and that becomes a 404.
            call.respondBytes(jpeg ?: throw NotFoundException("No photo $id"), ContentType.Image.JPEG)
        }
        post("/manual") {
            // The event is recorded before the redirect, so the history page already shows it.
            Door.record("manual")
            call.respondRedirect("/history")
        }
        // The lights buttons lead back to the page they were pressed on.
        for ((path, on) in listOf("/lightsOn" to true, "/lightsOff" to false)) {
            post(path) {
                GPIO.lights = on
                // Falls back to "/" when the request has no Referer header.
                call.respondRedirect(call.request.header(HttpHeaders.Referrer) ?: "/")
            }
        }
    }
}
