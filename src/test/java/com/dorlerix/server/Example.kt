/*
 * Builds a two-field schema, wraps it in an ArianeServer and serves it on one Ktor path for both
 * transports. POST requests go to handleGraphQLRequest. WebSocket sessions that negotiate the
 * graphql-transport-ws subprotocol go to handleGraphQLSubscription.
 */
package com.dorlerix.server

import com.dorlerix.server.ktor.*
import graphql.GraphQL
import graphql.schema.idl.*
import io.ktor.server.application.*
import io.ktor.server.routing.*
import io.ktor.server.websocket.*
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.reactive.asPublisher

fun Application.example() {
    val sdl = "type Query { hello(name: String): String } type Subscription { count(to: Int!): Int }"
    // The count fetcher returns a Publisher emitting 1 through to, so count(to: 2) yields the
    // events 1 and 2. The Int! type makes sure the argument is present for the !!.
    val wiring = RuntimeWiring.newRuntimeWiring()
        .type("Query") { it.dataFetcher("hello") { env -> "Hello, ${env.getArgument<String>("name")}!" } }
        .type("Subscription") { it.dataFetcher("count") { env -> (1..env.getArgument<Int>("to")!!).asFlow().asPublisher() } }
        .build()
    val server = ArianeServer(GraphQL.newGraphQL(SchemaGenerator().makeExecutableSchema(SchemaParser().parse(sdl), wiring)).build())
    // The WebSockets plugin must be installed before a webSocket route is declared.
    install(WebSockets)
    routing {
        post("/graphql") { with(server) { handleGraphQLRequest() } }
        webSocket("/graphql", "graphql-transport-ws") { with(server) { handleGraphQLSubscription() } }
    }
}
