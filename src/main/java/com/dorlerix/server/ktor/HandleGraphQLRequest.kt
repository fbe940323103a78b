/*
 * Converts a Ktor HTTP call into an HttpRequest, passes it to the ArianeServer's handleHttpRequest
 * and sends the response body back as text. httpRequest reads the whole body as a string in the
 * request's charset, along with the method and headers. handleGraphQLRequest then responds with
 * the body and the parsed content type the handler gives back.
 */
package com.dorlerix.server.ktor

import com.dorlerix.server.ArianeServer
import com.dorlerix.server.request.HttpRequest
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.toMap
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import kotlin.reflect.typeOf

context(ArianeServer)
public suspend fun PipelineContext<Unit, ApplicationCall>.handleGraphQLRequest() {
    val request = httpRequest()

    handleHttpRequest(request) { response ->
        call.respondText(
            text = response.body,
            contentType = ContentType.parse(response.contentType),
        )
    }
}

suspend fun PipelineContext<Unit, ApplicationCall>.httpRequest() =
    HttpRequest(
        body = run {
            // A Content-Type without a charset parameter falls back to UTF-8, and a malformed
            // header is rethrown as a BadRequestException that names the header.
            val charset = try {
                call.request.contentCharset() ?: Charsets.UTF_8
            } catch (cause: BadContentTypeFormatException) {
                throw BadRequestException(
                    message = "Illegal Content-Type format: " + call.request.headers[HttpHeaders.ContentType],
                    cause = cause,
                )
            }

            // The whole body is read into memory before decoding, and a null receive result is
            // turned into a conversion exception.
            call.receiveNullable<ByteReadChannel>()
                ?.readRemaining()
                ?.readText(charset)
                ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
        },
        method = call.request.httpMethod.value,
        headers = call.request.headers.toMap(),
    )
