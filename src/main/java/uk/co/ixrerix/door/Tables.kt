package uk.co.ixrerix.door

import org.jetbrains.exposed.dao.id.IntIdTable

/**
 * Each time the door opened ("door") or a snapshot was taken by hand ("manual").
 */
object Events : IntIdTable() {
    // Epoch milliseconds.
    val time = long("time")
    /**
     * At most 20 characters; "door" and "manual" fit.
     */
    val type = varchar("type", 20)
}

/**
 * The JPEG photos taken for each event.
 */
object Photos : IntIdTable() {
    /**
     * Every photo belongs to one event; history joins on this.
     */
    val event = reference("event", Events)
    val jpeg = binary("jpeg")
}
