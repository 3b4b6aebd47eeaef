/*
 * Streams a kotlinx.html document as a Ktor response body. It writes a doctype line and then the
 * built tree through a buffered writer on the response channel, always declaring UTF-8 HTML.
 */
package uk.co.ixrerix.door.util

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.withCharset
import io.ktor.util.cio.bufferedWriter
import io.ktor.utils.io.ByteWriteChannel

import kotlinx.html.HTML
import kotlinx.html.html
import kotlinx.html.stream.appendHTML

/**
 * Outgoing content, which writes an HTML document built using kotlinx.html.
 */
class HtmlContent2(override val status: HttpStatusCode? = null, private val builder: HTML.() -> Unit) :
    OutgoingContent.WriteChannelContent() {

    override val contentType: ContentType
        get() = ContentType.Text.Html.withCharset(Charsets.UTF_8)

    override suspend fun writeTo(channel: ByteWriteChannel) {
        // use closes the writer once the document is written, which flushes the buffered text to
        // the channel.
        channel.bufferedWriter().use {
            it.append("<!DOCTYPE html>\n")
            // Indentation follows the top-level prettyPrint flag, read at write time.
            it.appendHTML(prettyPrint).html(block = builder)
        }
    }
}
