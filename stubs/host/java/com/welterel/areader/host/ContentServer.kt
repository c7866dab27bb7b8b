// Stand-in for the app's content server, which can't be had: serves a folder (by default
// stubs/content: version.txt, jsons/<id>.json, media/<dir>/android/<name>) over HTTP on 127.0.0.1,
// GET and HEAD with Content-Length and Last-Modified (the file's time), 404 for a missing file.
// Port: system property `areader.port` (default 0, any free port).
// The sample JSONs name their media under the app's default base URL
// (remoteDirectoryUrl "https://resources.example/media/<dir>/"): the server puts its own base URL
// in place of that prefix in each .json it serves, so each content's remoteDirectoryUrl reaches it.
// start() sets the system property `areader.baseUrl` (ResourceManager's base URL) to this server;
// `shared` is one started server per class loader. main() runs it alone until the process ends.
package com.welterel.areader.host

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

class ContentServer(private val root: File = File("stubs/content"), port: Int = Integer.getInteger("areader.port", 0)) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** "METHOD /path" of each request served so far. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    fun start(): ContentServer {
        server.executor = Executors.newCachedThreadPool { Thread(it, "ContentServer").apply { isDaemon = true } }
        server.createContext("/") {
            try {
                val path = it.requestURI.path
                requests.add("${it.requestMethod} $path")
                val file = File(root, path)
                if (!file.isFile) {
                    it.sendResponseHeaders(404, -1)
                    return@createContext
                }
                val body = if (file.name.endsWith(".json")) {
                    file.readText().replace(DEFAULT_BASE_URL, baseUrl).toByteArray()
                } else {
                    file.readBytes()
                }
                it.responseHeaders.set("Last-Modified", httpDate(file.lastModified()))
                if (it.requestMethod == "HEAD") {
                    it.responseHeaders.set("Content-Length", body.size.toString())
                    it.sendResponseHeaders(200, -1)
                } else {
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                }
            } finally {
                it.close()
            }
        }
        server.start()
        System.setProperty("areader.baseUrl", baseUrl)
        return this
    }

    fun stop() = server.stop(0)

    companion object {
        private const val DEFAULT_BASE_URL = "https://resources.example/"

        private val started by lazy { ContentServer().start() }

        /** Sets `areader.baseUrl` to itself on each use (another class loader may have set another). */
        val shared: ContentServer get() = started.also { System.setProperty("areader.baseUrl", it.baseUrl) }

        private fun httpDate(time: Long): String =
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("GMT") }
                .format(Date(time))

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ContentServer(args.firstOrNull()?.let { File(it) } ?: File("stubs/content")).start()
            println("Content server at ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
