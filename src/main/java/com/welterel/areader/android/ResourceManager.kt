/*
 * Maps content ids to local files and remote URLs under a Resources folder in appRoot, creating
 * folders on demand. Each content's metadata is parsed from its JSON file there, so
 * mediaDirectory, resourceUrl and resourceFile need that file saved first.
 */
package com.welterel.areader.android

import com.welterel.areader.Content
import com.welterel.areader.content
import jp.co.torrerix.kaja.Json
import java.io.File
import java.net.URL

class ResourceManager(val appRoot: File) {
    val resourceRoot: File
        get() {
            val file = File(appRoot, "Resources")
            if (!file.exists() && !file.mkdirs()) throw Error("Never happens.")
            return file
        }

    fun contentFile(id: Int) = File(resourceRoot, "${id}.json")

    fun content(id: Int): Content {
        val contentFile = contentFile(id)
        val result = Json.parse(contentFile).content
        // A parse failure surfaces as an Exception carrying the parser's exception text.
        return result.value ?: throw Exception("Failed to load content(${result.exception}).")
    }

    fun mediaDirectory(contentId: Int): File {
        val root = resourceRoot
        val content = content(contentId)
        val result = File(root, content.localDirectoryName)
        if (!result.exists() && !result.mkdir()) throw Error("never happens.")
        return result
    }

    fun resourceUrl(contentId: Int, name: String): URL {
        // Standard URL resolution: with a base lacking a trailing slash, its last segment is
        // replaced, so base /c/1 and name a.png give /c/android/a.png.
        return URL(URL(content(contentId).remoteDirectoryUrl), "android/${name}")
    }

    fun resourceFile(contentId: Int, name: String) =
        File(mediaDirectory(contentId), name)

    fun deleteAll() {
        // Only subdirectories are removed; the content JSON files stay.
        resourceRoot.listFiles().forEach {
            if (it.isDirectory && !it.deleteRecursively()) throw Error("Never happens.")
        }
    }

    companion object {
        // The system property areader.baseUrl (e.g. http://127.0.0.1:PORT/), read on each use,
        // points the app at another server.
        private val baseUrl: String
            get() = System.getProperty("areader.baseUrl") ?: "https://resources.example/"

        val versionUrl get() = URL(baseUrl + "version.txt")

        fun contentUrl(id: Int) = URL("${baseUrl}jsons/$id.json")
    }
}
