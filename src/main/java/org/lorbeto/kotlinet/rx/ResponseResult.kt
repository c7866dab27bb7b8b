/*
 * Bundles the URL, connection and body bytes that rx_response emits on success.
 */
package org.lorbeto.kotlinet.rx

import java.net.HttpURLConnection
import java.net.URL

data class ResponseResult(
    val url: URL,
    val connection: HttpURLConnection,
    val bytes: ByteArray
)
