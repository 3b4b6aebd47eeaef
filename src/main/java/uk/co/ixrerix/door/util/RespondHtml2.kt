/*
 * Sends HTML responses through HtmlContent2, built either from a block or from a filled-in
 * template.
 */
package uk.co.ixrerix.door.util

import io.ktor.application.ApplicationCall
import io.ktor.html.Template
import io.ktor.http.HttpStatusCode
import io.ktor.response.respond

import kotlinx.html.HTML

/**
 * Shared by every HtmlContent2 write; false gives unindented output.
 */
var prettyPrint = true

/**
 * Responds with an HTML document built using kotlinx.html (written by [HtmlContent2]).
 */
suspend fun ApplicationCall.respondHtml2(
    status: HttpStatusCode = HttpStatusCode.OK,
    block: HTML.() -> Unit
) = respond(HtmlContent2(status, block))

suspend fun <TTemplate : Template<HTML>> ApplicationCall.respondHtmlTemplate2(
    template: TTemplate,
    status: HttpStatusCode = HttpStatusCode.OK,
    body: TTemplate.() -> Unit
) {
    // The body block fills the template's placeholders before apply renders the template inside
    // the html element.
    template.body()
    respondHtml2(status) { with(template) { apply() } }
}
