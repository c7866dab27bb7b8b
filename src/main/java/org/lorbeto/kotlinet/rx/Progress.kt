/*
 * Carries the three byte counts that rx_progress reports on each progress callback.
 */
package org.lorbeto.kotlinet.rx

data class Progress(
    val bytesRead: Long,
    val totalBytesRead: Long,
    val totalBytesExpectedToRead: Long
)
