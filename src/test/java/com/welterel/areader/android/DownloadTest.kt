/*
 * Builds a ContentLoader on a temporary resource folder and feeds content ids through a subject,
 * collecting results in a blocking queue by watching the loader's mode. load sends one id and
 * waits up to 10 s, so a stuck load fails instead of hanging. Tests cover a full load and cached
 * reload, cancel, a missing file and unreadable settings.
 */
package com.welterel.areader.android

import com.welterel.areader.Language
import com.welterel.areader.host.ContentServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.Single
import rx.subjects.PublishSubject
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** ContentLoader (Downloader, Download, kotlinet) against the content server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val folder = TemporaryFolder()
    private val server = ContentServer.shared
    private val resources by lazy { ResourceManager(folder.root) }
    private val ids = PublishSubject.create<Int>()
    private val results = LinkedBlockingQueue<ContentLoader.Result>()
    private var finished: ContentLoader.Result? = null
    private val loader by lazy {
        // Both callbacks answer at once, with true and Unit, so loading never waits on them.
        ContentLoader(resources, listOf(Language.English), { Single.just(true) }, { Single.just(Unit) }, ids).apply {
            // A result counts once the loader is back in Waiting, i.e. ready for the next id.
            mode.subscribe {
                if (it is ContentLoader.Mode.FinishedLoading) finished = it.result
                // Waiting with no stored result adds nothing, as for the initial Waiting.
                if (it is ContentLoader.Mode.Waiting) finished?.let { r -> results.add(r); finished = null }
            }
        }
    }

    private fun load(id: Int): ContentLoader.Result {
        // Creating the lazy loader subscribes it to ids before the id is sent; a PublishSubject
        // drops items sent before subscription.
        loader
        ids.onNext(id)
        // poll returns null on timeout, which !! turns into a failure.
        return results.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun loadsSettingsAndFilesIntoCacheOnce() {
        assertEquals(ContentLoader.Result.Success, load(3))
        val served = File("stubs/content/media/vr/android/panorama.png")
        val cached = resources.resourceFile(3, "panorama.png")
        assertArrayEquals(served.readBytes(), cached.readBytes())
        // The cache keeps the server's modification time cut to whole seconds, e.g. 1234567 ms
        // becomes 1234000.
        assertEquals(served.lastModified() / 1000 * 1000, cached.lastModified())
        assertTrue(resources.resourceFile(3, "panorama.mp4").isFile)
        assertEquals(server.baseUrl + "media/vr/", resources.content(3).remoteDirectoryUrl)

        val before = server.requests.size
        assertEquals(ContentLoader.Result.Success, load(3))
        val again = server.requests.drop(before)
        // Reloading the same content sends only HEAD requests: files are checked, not fetched
        // again.
        assertTrue(again.toString(), again.isNotEmpty() && again.all { it.startsWith("HEAD ") })
    }

    @Test
    fun cancelEndsAsCanceled() {
        loader
        ids.onNext(1)
        // Cancels right after the id is sent, before the load can finish.
        loader.cancel()
        assertEquals(ContentLoader.Result.Canceled, results.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun missingFileEndsAsFailure() {
        val result = load(99)
        assertTrue(result is ContentLoader.Result.Failure && result.exception is java.io.IOException)
        // The failure ends the completed stream, as success and cancel do.
        val completed = Downloader(listOf(ResourceManager.contentUrl(99) to resources.contentFile(99))).completed
        // toList gathers the whole stream; single checks it held one list with one entry carrying
        // the IOException, and the timeout fails the test if completed never ends.
        assertTrue(completed.toList().timeout(10, TimeUnit.SECONDS).toBlocking().single().single().exception is java.io.IOException)
    }

    @Test
    fun unreadableSettingsEndAsFailure() {
        val root = folder.newFolder("served")
        File(root, "jsons").mkdir()
        File(root, "jsons/9.json").writeText("{}")
        // A separate server whose 9.json is an empty object; it is stopped in finally even if the
        // assertion fails.
        val other = ContentServer(root).start()
        try {
            assertTrue(load(9) is ContentLoader.Result.Failure)
        } finally {
            other.stop()
            ContentServer.shared
        }
    }
}
