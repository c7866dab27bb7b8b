package com.welterel.areader.android

import java.io.File
import java.net.URL

data class Item(val url: URL,
                val file: File,
                val contentLength: Int,
                val lastModified: Long) {

    /**
     * True only on an exact match with the file's current modification time.
     */
    val isCached: Boolean
        get() = lastModified == file.lastModified()
}
