// Stand-in for the domain-list host, the public-IP service and the game site, which can't be had here.
package com.zenletor

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

fun startStubServer(port: Int, domains: List<String>, country: String, vararg blockedCountries: String) {
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = when (exchange.requestURI.path) {
                "/domains" -> 200 to domains.joinToString("\n")
                "/ip" -> 200 to """{"ip": "${exchange.remoteAddress.address.hostAddress}", "country": "$country"}"""
                else -> (if (country in blockedCountries) 451 else 200) to "<p>Game</p>"
            }
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
}
