/*
 * Plain carriers that a transport adapter fills from a request and reads back for the response.
 */
package com.dorlerix.server.request

class HttpRequest(val body: String, val method: String, val headers: Map<String, List<String>>)

class HttpResponse(val body: String, val contentType: String)

class WebSocketRequest(val sessionId: String, val text: String, val headers: Map<String, List<String>>)
