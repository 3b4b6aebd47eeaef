/*
 * Tests the routes in process with the Ktor test engine, except the stream, which runs on a real
 * Netty port and is read over HTTP. Assertions check the HTTP responses and query the Events and
 * Photos tables directly. The door test casts GPIO.door to Pi4J's mock input and changes its state
 * to fire the listener. GPIO is a shared object, so its pin state carries from one test to the
 * next.
 */
package uk.co.ixrerix.door

import com.pi4j.io.gpio.digital.DigitalState
import com.pi4j.plugin.mock.provider.gpio.digital.MockDigitalInput

import io.ktor.application.Application
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.testing.TestApplicationEngine
import io.ktor.server.testing.handleRequest
import io.ktor.server.testing.withTestApplication

import java.io.File
import java.net.ServerSocket
import java.net.URL

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

import uk.co.ixrerix.door.util.createTables

/**
 * Each test has a new database; the camera is stubs/libcamera-still, on PATH.
 */
class DoorTest {

    /**
     * JUnit makes a new instance for each test, so each test points Door.sqliteDB at a new
     * temporary file before createTables runs.
     */
    init {
        Door.sqliteDB = File.createTempFile("door", ".db").apply { deleteOnExit() }.path
        createTables()
    }

    /**
     * FF D8 is the start-of-image marker that every JPEG begins with.
     */
    private val jpegStart = listOf(0xFF.toByte(), 0xD8.toByte())

    /**
     * Returns the photo bytes of every event of the given type.
     */
    private fun photos(type: String) =
        transaction { (Events innerJoin Photos).select { Events.type eq type }.map { it[Photos.jpeg] } }

    private fun TestApplicationEngine.get(uri: String) = handleRequest(HttpMethod.Get, uri).response

    @Test
    fun createTablesKeepsRows() {
        // The event has no photo, so after createTables runs again the Events table should still
        // hold 1 row and Photos 0.
        transaction { Events.insert { it[time] = 1; it[type] = "manual" } }
        createTables()
        assertEquals(1, transaction { Events.selectAll().count() })
        assertEquals(0, transaction { Photos.selectAll().count() })
    }

    @Test
    fun manualRecordsAnEventWithItsPhoto() = withTestApplication(Application::door) {
        // Found is the 302 that respondRedirect sends.
        assertEquals(HttpStatusCode.Found, handleRequest(HttpMethod.Post, "/manual").response.status())
        val photos = photos("manual")
        assertEquals(1, photos.size)
        assertEquals(jpegStart, photos[0].take(2))
    }

    @Test
    fun lightsFollowTheButtons() = withTestApplication(Application::door) {
        // The Referer header is set here, so Location echoes it. The later lightsOff request has
        // no Referer, so it gets "/".
        val on = handleRequest(HttpMethod.Post, "/lightsOn") { addHeader(HttpHeaders.Referrer, "/history") }
        assertEquals("/history", on.response.headers[HttpHeaders.Location])
        assertTrue(GPIO.lights)
        assertTrue("action=\"/lightsOff\"" in get("/").content!!)

        assertEquals("/", handleRequest(HttpMethod.Post, "/lightsOff").response.headers[HttpHeaders.Location])
        assertFalse(GPIO.lights)
        assertTrue("action=\"/lightsOn\"" in get("/").content!!)
    }

    @Test
    fun doorOpeningRecordsAnEvent() {
        // The cast works only when Pi4J has loaded its mock provider.
        val door = GPIO.door as MockDigitalInput
        // Starting LOW makes the change to HIGH a real transition. The count is checked right
        // after mockState, so the listener's record must finish within that call.
        door.mockState(DigitalState.LOW)
        assertEquals(0, photos("door").size)
        door.mockState(DigitalState.HIGH)
        assertEquals(1, photos("door").size)
        // Restores LOW so that later tests start from a closed door.
        door.mockState(DigitalState.LOW)
    }

    @Test
    fun tabsShowTheirTitleAndSelectOnlyTheirTab() = withTestApplication(Application::door) {
        for ((path, title) in listOf("/" to "Snapshot", "/stream" to "Stream", "/history" to "History")) {
            val response = get(path)
            assertEquals(HttpStatusCode.OK, response.status())
            assertTrue("<title>$title</title>" in response.content!!)
            assertTrue("<li class=\"selected\"><a href=\"$path\">" in response.content!!)
            // Only the current tab may carry "selected".
            assertEquals(1, Regex("selected").findAll(response.content!!).count())
        }
    }

    @Test
    fun historyListsEventsNewestFirstAPageAtATime() = withTestApplication(Application::door) {
        val jpeg = Door.capture()
        transaction {
            // The database is new, so ids match n, and event 21, with time 21, is the newest.
            for (n in 1..21) {
                val event = Events.insertAndGetId { it[time] = n.toLong(); it[type] = "door" }
                Photos.insert { it[Photos.event] = event; it[Photos.jpeg] = jpeg }
            }
        }
        val first = get("/history").content!!
        assertEquals(20, Regex("/photo/").findAll(first).count())
        // Descending time puts photo 21 before photo 20.
        assertTrue(first.indexOf("/photo/21\"") < first.indexOf("/photo/20\""))
        assertTrue("/history?page=1" in first)
        val second = get("/history?page=1").content!!
        // Page 1 holds only event 1, and it has no Older link because it has fewer than 20 rows.
        assertTrue("/photo/1\"" in second && "/photo/2\"" !in second && "page=2" !in second)

        assertEquals(jpegStart, get("/photo/21").byteContent!!.take(2))
        // "abc" is not an integer and 22 matches no row, so both give 404.
        assertEquals(HttpStatusCode.NotFound, get("/photo/abc").status())
        assertEquals(HttpStatusCode.NotFound, get("/photo/22").status())
    }

    @Test
    fun streamSendsJpegFrames() {
        // Binding port 0 picks a free port. The socket is closed again so the server can take that
        // port.
        val port = ServerSocket(0).use { it.localPort }
        val server = embeddedServer(Netty, port = port, module = Application::door).start()
        try {
            // Reads only the start of the endless stream. Closing it makes the server's next write
            // fail.
            val bytes = URL("http://localhost:$port/stream.mjpg").openStream().use { it.readNBytes(100) }
            val head = String(bytes, Charsets.ISO_8859_1)
            assertTrue(head.startsWith("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: "))
            // The bytes after the header's blank line must be a JPEG.
            assertEquals(jpegStart, bytes.drop(head.indexOf("\r\n\r\n") + 4).take(2))
        } finally {
            // Stops at once, with no grace period or timeout.
            server.stop(0, 0)
        }
    }
}
