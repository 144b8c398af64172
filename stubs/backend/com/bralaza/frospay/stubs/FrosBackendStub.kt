// Stand-in for the FROS backend's one endpoint that the app's own code calls over HTTP: the Fiscal
// Drawer PDFs. An HTTPS server on 127.0.0.1, port 443, with the self-signed certificate for
// MainActivity.FROS_HOST that scripts/android-build.sh makes (its key store is named by the system
// property "frospay.backend.keystore"); the test JVM's hosts file and trust store, set in pom.xml,
// point that host at this machine. GET /fiscal-drawer/(documents|payslips)/N/pdf answers with the
// file N.pdf from that folder under root: 401 without a Cookie header, 404 when there is no file.
package com.bralaza.frospay.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class FrosBackendStub(
    private val root: File,
    private val contentType: String = "application/pdf",
) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val password = "frospay".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("frospay.backend.keystore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        // Robolectric puts Conscrypt first, so the app's connection speaks Conscrypt's TLS.
        val tls = SSLContext.getInstance("TLS", "Conscrypt")
        tls.init(keys.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange -> exchange.use(::answer) }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val match = Regex("^/fiscal-drawer/(documents|payslips)/([0-9]+)/pdf$")
            .matchEntire(exchange.requestURI.path)
        val file = match?.let { File(root, "${it.groupValues[1]}/${it.groupValues[2]}.pdf") }
        when {
            file == null || exchange.requestMethod != "GET" -> exchange.sendResponseHeaders(404, -1)
            exchange.requestHeaders.getFirst("Cookie") == null -> exchange.sendResponseHeaders(401, -1)
            !file.isFile -> exchange.sendResponseHeaders(404, -1)
            else -> {
                val body = file.readBytes()
                exchange.responseHeaders.add("Content-Type", contentType)
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
        }
    }

    override fun close() = server.stop(0)
}
