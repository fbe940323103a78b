/*
 * Relays text frames from one WebSocket session to handleWebSocketMessage and sends each emitted
 * response back as a text frame. One random session id is shared by every message on the
 * connection and by the cleanup call when the connection ends.
 */
package com.dorlerix.server.ktor

import com.dorlerix.server.ArianeServer
import com.dorlerix.server.request.WebSocketRequest
import io.ktor.server.websocket.WebSocketServerSession
import io.ktor.util.toMap
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.UUID
import kotlinx.coroutines.launch

context(ArianeServer)
suspend fun WebSocketServerSession.handleGraphQLSubscription() {
    val sessionId = UUID.randomUUID().toString()

    try {
        for (frame in incoming) {
            // Non-text frames are skipped without any reply.
            if (frame is Frame.Text) {
                val text = frame.readText()
                val headers = call.request.headers.toMap()

                // Each message gets its own coroutine, so one long response flow does not stop
                // later frames from being read.
                launch {
                    handleWebSocketMessage(WebSocketRequest(sessionId, text, headers))
                        .collect { response ->
                            outgoing.send(Frame.Text(response))
                        }
                }
            }
        }
    } finally {
        // Runs when the incoming channel closes or the loop throws.
        handleClosedWebSocket(sessionId)
    }
}
