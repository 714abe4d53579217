// Stand-in for the update server (https://updates.example) and the APK host
// (https://app.vendor.example), which can't be had here: it serves the files of one folder over
// HTTPS on 127.0.0.1:443, so a release is published by putting android-release.json and
// downloads/app-X.Y.Z.apk into that folder; a missing file answers 404. The JVM settings in
// pom.xml (jdk.net.hosts.file, the trust and key store target/server.p12) point both names here.
package ru.galvanex.notes

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

object UpdateServer {
    // Kept in a system property, which every Robolectric sandbox of this JVM shares with the one
    // server that holds the port.
    private const val FOLDER = "updates.folder"

    fun serve(folder: File) {
        System.setProperty(FOLDER, folder.canonicalPath)
        try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
                createContext("/") { exchange -> exchange.use { answer(it) } }
                start()
            }
        } catch (_: BindException) {
            // Already serving in this JVM: the folder set above is read on every request.
        }
    }

    private fun answer(exchange: HttpExchange) {
        val root = File(System.getProperty(FOLDER))
        val file = File(root, exchange.requestURI.path).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { output -> file.inputStream().use { it.copyTo(output) } }
    }
}
