/*
 * Connects HTTP and WebSocket transports to a graphql-java engine. An HTTP body runs once and
 * comes back as a single JSON result. Each WebSocket text frame is read as a graphql-transport-ws
 * message and becomes a flow of reply strings. Both paths use execute, which builds an
 * ExecutionInput from the query, variables and operationName keys and awaits the async result.
 * Running subscriptions are kept per session and operation id, so a client "complete" message or a
 * closed socket can cancel them.
 */
package com.dorlerix.server

import com.dorlerix.server.request.HttpRequest
import com.dorlerix.server.request.HttpResponse
import com.dorlerix.server.request.WebSocketRequest
import com.fasterxml.jackson.databind.ObjectMapper
import graphql.ExecutionInput
import graphql.ExecutionResult
import graphql.GraphQL
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.future.await
import kotlinx.coroutines.reactive.asFlow
import org.reactivestreams.Publisher

class ArianeServer(private val graphQL: GraphQL) {
    private val mapper = ObjectMapper()

    // The coroutine running each subscription, by session id, then operation id.
    private val subscriptions = ConcurrentHashMap<String, ConcurrentHashMap<Any, Job>>()

    /**
     * Parses the body as a JSON map, executes it, and sends back the result's specification map as
     * JSON. For the example query that map is just {"data":{"hello":"Hello, Ada!"}}.
     */
    suspend fun handleHttpRequest(request: HttpRequest, respond: suspend (HttpResponse) -> Unit) {
        val result = execute(mapper.readValue(request.body, Map::class.java))
        respond(HttpResponse(mapper.writeValueAsString(result.toSpecification()), "application/json"))
    }

    // The graphql-transport-ws messages that a client needs.
    fun handleWebSocketMessage(request: WebSocketRequest): Flow<String> = flow {
        val message = mapper.readValue(request.text, Map::class.java)
        val id = message["id"]
        val running = subscriptions.getOrPut(request.sessionId) { ConcurrentHashMap() }
        when (message["type"]) {
            "connection_init" -> emit(reply(id, "connection_ack"))
            "subscribe" -> {
                // Stores this flow's own Job under the operation id before execution starts, so a
                // later "complete" message with the same id can cancel the collection while it is
                // running.
                running[id!!] = coroutineContext[Job]!!
                // A subscription's data is a Publisher of ExecutionResults, and each one becomes
                // its own "next" reply. Any other result is wrapped as a one-element flow, so a
                // query sent over the socket still gets exactly one "next".
                val result = execute(message["payload"] as Map<*, *>)
                ((result.getData<Any?>() as? Publisher<*>)?.asFlow() ?: flowOf(result))
                    .collect { emit(reply(id, "next", (it as ExecutionResult).toSpecification())) }
                // Sent only after the source flow ends. Then the entry is removed, so the map
                // holds only live operations.
                emit(reply(id, "complete"))
                running.remove(id)
            }
            "complete" -> running.remove(id)?.cancel()
        }
    }

    /**
     * Drops the whole session map and cancels every operation still running in it.
     */
    fun handleClosedWebSocket(sessionId: String) {
        subscriptions.remove(sessionId)?.values?.forEach { it.cancel() }
    }

    /**
     * The payload key is always written, as null when absent, so "complete" serializes with
     * "payload":null.
     */
    private fun reply(id: Any?, type: String, payload: Any? = null) =
        mapper.writeValueAsString(mapOf("id" to id, "type" to type, "payload" to payload))

    /**
     * If variables are missing, an empty map is used. The query and operationName are passed
     * through even when null.
     */
    private suspend fun execute(body: Map<*, *>) = graphQL.executeAsync(
        ExecutionInput.newExecutionInput(body["query"] as String?)
            .variables(body["variables"] as Map<String, Any?>? ?: emptyMap())
            .operationName(body["operationName"] as String?)
    ).await()
}
