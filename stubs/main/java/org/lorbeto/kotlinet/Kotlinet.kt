// Stand-in for the core of the outside HTTP library org.lorbeto.kotlinet, which can't be had: only
// the members the app calls (Download.kt, kotlinet/rx), over java.net.HttpURLConnection.
// A request starts by itself on a background thread. Handlers attached after it finished are still
// called (earlier progress is replayed, then the response). The response comes once: with url,
// connection and bytes (empty for HEAD and for a download, whose body goes to the file, closed
// before the response), or with an error for a failure or an HTTP status of 400 or more.
// cancel() stops the transfer and no handler is called after it; after the end it does nothing.
package org.lorbeto.kotlinet

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

enum class Method { GET, HEAD }

fun request(method: Method, url: String): Request = Request(method, url, null)

fun download(method: Method, url: String, destination: File): Request = Request(method, url, destination)

class Request internal constructor(private val method: Method, private val url: String, private val destination: File?) {

    private class Response(val url: URL?, val connection: HttpURLConnection?, val bytes: ByteArray?, val error: Throwable?)

    private val progresses = mutableListOf<LongArray>()
    private val progressHandlers = mutableListOf<(Long, Long, Long) -> Unit>()
    private val responseHandlers = mutableListOf<(URL?, HttpURLConnection?, ByteArray?, Throwable?) -> Unit>()
    private var result: Response? = null
    @Volatile private var canceled = false
    @Volatile private var connection: HttpURLConnection? = null

    init {
        Thread({ run() }, "kotlinet $method $url").apply { isDaemon = true }.start()
    }

    fun response(handler: (url: URL?, connection: HttpURLConnection?, bytes: ByteArray?, error: Throwable?) -> Unit): Request {
        synchronized(this) {
            val r = result
            if (r == null) responseHandlers.add(handler)
            else if (!canceled) handler(r.url, r.connection, r.bytes, r.error)
        }
        return this
    }

    fun progress(handler: (bytesRead: Long, totalBytesRead: Long, totalBytesExpectedToRead: Long) -> Unit): Request {
        synchronized(this) {
            if (!canceled) progresses.forEach { handler(it[0], it[1], it[2]) }
            progressHandlers.add(handler)
        }
        return this
    }

    fun cancel() {
        synchronized(this) {
            if (result != null) return
            canceled = true
        }
        connection?.disconnect()
    }

    private fun run() {
        val response = try {
            val u = URL(url)
            val c = u.openConnection() as HttpURLConnection
            connection = c
            c.requestMethod = method.name
            if (canceled) return
            val code = c.responseCode
            if (code >= 400) throw IOException("HTTP $code: $url")
            val expected = c.contentLengthLong
            val bytes = if (method == Method.HEAD) ByteArray(0) else c.inputStream.use { input ->
                val out: OutputStream = destination?.outputStream() ?: java.io.ByteArrayOutputStream()
                out.use {
                    val buffer = ByteArray(8192)
                    var total = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        if (canceled) return
                        out.write(buffer, 0, n)
                        total += n
                        emitProgress(longArrayOf(n.toLong(), total, expected))
                    }
                }
                if (out is java.io.ByteArrayOutputStream) out.toByteArray() else ByteArray(0)
            }
            Response(u, c, bytes, null)
        } catch (e: Exception) {
            Response(null, null, null, e)
        }
        synchronized(this) {
            if (canceled) return
            result = response
            responseHandlers.toList().forEach { it(response.url, response.connection, response.bytes, response.error) }
            responseHandlers.clear()
        }
    }

    private fun emitProgress(p: LongArray) {
        synchronized(this) {
            if (canceled) return
            progresses.add(p)
            progressHandlers.toList().forEach { it(p[0], p[1], p[2]) }
        }
    }
}
