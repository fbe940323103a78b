/*
 * Runs the example application in Ktor's test engine. It checks a plain query over POST and a
 * subscription over WebSocket against their exact serialized replies.
 */
package com.dorlerix.server

import io.ktor.client.plugins.websocket.*
import io.ktor.client.request.*
import io.ktor.client.statement.*
import io.ktor.server.testing.*
import io.ktor.websocket.*
import org.junit.Assert.assertEquals
import org.junit.Test

class ExampleTest {
    @Test
    fun query() = testApplication {
        // The body has no variables or operationName, so execute falls back to an empty variables
        // map.
        val response = client.post("/graphql") { setBody("""{"query":"{ hello(name: \"Ada\") }"}""") }
        assertEquals("""{"data":{"hello":"Hello, Ada!"}}""", response.bodyAsText())
    }

    @Test
    fun subscription() = testApplication {
        // No connection_init is sent first, since the handler does not require one. The three
        // frames read in order are "next" for 1, "next" for 2, then "complete".
        createClient { install(WebSockets) }.webSocket("/graphql", { header("Sec-WebSocket-Protocol", "graphql-transport-ws") }) {
            send("""{"id":"1","type":"subscribe","payload":{"query":"subscription { count(to: 2) }"}}""")
            assertEquals(
                listOf(1, 2).map { """{"id":"1","type":"next","payload":{"data":{"count":$it}}}""" } +
                    """{"id":"1","type":"complete","payload":null}""",
                List(3) { incoming.receive().data.decodeToString() },
            )
        }
    }
}
