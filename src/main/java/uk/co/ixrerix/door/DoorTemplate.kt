/*
 * Builds the common HTML page shell: a head with title, viewport, stylesheet and icon, and a body
 * holding a navigation bar above a content area. Callers fill the pageTitle and content
 * placeholders, and the template inserts them when applied. The constructor's tab picks which
 * navigation item gets highlighted.
 */
package uk.co.ixrerix.door

import io.ktor.html.Placeholder
import io.ktor.html.Template
import io.ktor.html.insert
import kotlinx.html.ButtonType
import kotlinx.html.FlowContent
import kotlinx.html.FormMethod
import kotlinx.html.HTML
import kotlinx.html.TITLE
import kotlinx.html.a
import kotlinx.html.body
import kotlinx.html.button
import kotlinx.html.div
import kotlinx.html.form
import kotlinx.html.head
import kotlinx.html.id
import kotlinx.html.img
import kotlinx.html.li
import kotlinx.html.link
import kotlinx.html.meta
import kotlinx.html.title
import kotlinx.html.ul

/**
 * The default tab "" matches none of the three constants, so no navigation item is highlighted.
 */
open class DoorTemplate(val tab: String = "") : Template<HTML> {

    /**
     * Each constant is both the tab key compared by select and the visible link text.
     */
    companion object {
        const val SNAPSHOT = "SNAPSHOT"
        const val STREAM = "STREAM"
        const val HISTORY = "HISTORY"
    }

    /**
     * Filled by the caller and inserted inside the head's title element.
     */
    val pageTitle = Placeholder<TITLE>()
    val content = Placeholder<FlowContent>()

    override fun HTML.apply() {

        head {
            title {
                insert(pageTitle)
            }
            meta("viewport", "width=device-width, initial-scale=1")
            link("/style/style.css", rel = "stylesheet", type = "text/css")
            link("/style/icon.png", rel = "icon")
        }
        body {

            div {
                id = "whole"

                div {
                    id = "navigation"

                    div("actions") {
                        // This form sends no fields; the POST to /manual carries only its action
                        // path.
                        form(action = "/manual", method = FormMethod.post) {
                            button(type = ButtonType.submit) {
                                img(src = "/style/manual.png")
                            }
                        }

                        // GPIO.lights is read on every render. When it is true, the button posts
                        // to /lightsOff and shows the lightsOn image, so the icon shows the
                        // current state and a click asks for the opposite one.
                        if (GPIO.lights) {
                            form(action = "/lightsOff", method = FormMethod.post) {
                                button(type = ButtonType.submit) {
                                    img(src = "/style/lightsOn.png")
                                }
                            }
                        } else {
                            form(action = "/lightsOn", method = FormMethod.post) {
                                button(type = ButtonType.submit) {
                                    img(src = "/style/lightsOff.png")
                                }
                            }
                        }
                    }

                    ul("nav") {
                        // With tab "STREAM", select gives "" here, "selected" for the stream item
                        // and "" for history.
                        li(select(tab, SNAPSHOT)) {
                            a(href = "/") { +SNAPSHOT }
                        }
                        li(select(tab, STREAM)) {
                            a(href = "/stream") { +STREAM }
                        }
                        li(select(tab, HISTORY)) {
                            a(href = "/history") { +HISTORY }
                        }
                    }
                }

                div {
                    id = "content"
                    // Page-specific body markup goes here, below the navigation.
                    insert(content)
                }
            }
        }
    }

    // CSS class that highlights the current tab in the navigation list.
    private fun select(current: String, item: String) = if (current == item) "selected" else ""

}
