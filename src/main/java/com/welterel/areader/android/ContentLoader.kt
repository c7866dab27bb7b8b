/*
 * Drives the load of one content item at a time: a stream of content ids starts a download of that
 * item's settings file, a caller-supplied confirmation decides whether its resources are fetched,
 * and each step is published as a Mode. Every transition goes through ModeManager.useMode and
 * changeMode, and the callbacks compare the current mode by reference with the one they started
 * from, so answers arriving after cancel() are dropped. The derived streams narrow the mode stream
 * to finished results, successfully loaded content and download starts. The private functions
 * below walk a Content tree and collect the localized resource names to download.
 */
package com.welterel.areader.android

import com.welterel.areader.AR3DContent
import com.welterel.areader.ActionContent
import com.welterel.areader.Button
import com.welterel.areader.CGObject
import com.welterel.areader.Content
import com.welterel.areader.Language
import com.welterel.areader.MovieContent
import com.welterel.areader.SpecialContent
import com.welterel.areader.VRContent
import rx.Observable
import rx.Single
import rx.subjects.PublishSubject

/**
 * Ids from contentId are only acted on while the mode is Waiting; an id arriving in any other mode
 * is ignored. preferredLanguages picks the variant of each localized resource name.
 */
class ContentLoader(
        private val resourceManager: ResourceManager,
        preferredLanguages: List<Language>,
        confirmContent: (Content) -> Single<Boolean>,
        confirmError: (Exception) -> Single<Unit>,
        contentId: Observable<Int>
) {
    /**
     * Every mode after Waiting carries the content id so downstream streams can tell loads apart,
     * and the downloading modes keep their Downloader so cancel() can stop the one in flight.
     */
    sealed class Mode {
        object Waiting: Mode()
        class DownloadingSettings(val contentId: Int, val downloader: Downloader): Mode()
        class DownloadingResources(val contentId: Int, val downloader: Downloader): Mode()
        class FinishedLoading(val contentId: Int, val result: Result): Mode()
    }

    /**
     * Canceled comes from cancel() or a downloader's CancelException, Denied from a rejected
     * confirmation, and Failure from any other download or read error.
     */
    sealed class Result {
        object Success: Result()
        class Failure(val exception: Exception): Result()
        object Canceled: Result()
        object Denied: Result()
    }

    private data class Downloading(val contentId: Int, val progress: Observable<Float>)

    /**
     * ContentLoader never emits on this subject itself; it is handed to ModeManager below. Being a
     * PublishSubject, it replays nothing, so a late subscriber misses earlier modes.
     */
    private val _mode = PublishSubject.create<Mode>()

    val mode = _mode.share()

    /**
     * The load starts in Waiting.
     */
    internal val modeManager = ModeManager(Mode.Waiting, _mode, confirmError)

    /**
     * Emits Identified(id, result) once per FinishedLoading mode; every other mode contributes
     * nothing.
     */
    val identifiedResult = mode.flatMap {
        when (it) {
            is Mode.FinishedLoading -> {
                Observable.just(Identified(it.contentId, it.result))
            }
            else -> Observable.empty()
        }
    }.share()

    val identifiedContent = identifiedResult.flatMap { (id, result) ->
        when (result) {
            is Result.Success -> {
                // Only Success reaches here, where the content is expected to be readable; a null
                // from content(id) throws.
                Observable.just(Identified(id, resourceManager.content(id)!!))
            }
            else -> Observable.empty()
        }
    }.share()

    /**
     * Emits one Unit each time a settings download begins, which is the first step of every load.
     */
    val startDownloading = mode.flatMap {
        when (it) {
            is Mode.DownloadingSettings -> {
                Observable.just(Unit)
            }
            else -> {
                Observable.empty()
            }
        }
    }

    init {
        // Download the content settings first, then ask for confirmation before downloading its resources.
        contentId.subscribeNext { id ->
            modeManager.useMode { mode ->
                if (mode is Mode.Waiting) {
                    val url = ResourceManager.contentUrl(id)
                    val file = resourceManager.contentFile(id)
                    val downloader = Downloader(listOf(url to file))
                    // This instance is kept so later callbacks can check by reference that this
                    // load is still the current one.
                    val settingsMode = Mode.DownloadingSettings(id, downloader)
                    modeManager.changeMode(settingsMode)
                    // The completion is turned into a Single of (next mode, resource downloader or
                    // null), so the cancel, failure and confirmation branches share the one
                    // handler below.
                    downloader.completed.subscribeNext {
                        (when (it.exception) {
                            is Downloader.CancelException -> Single.just(Mode.FinishedLoading(id, Result.Canceled) to null)
                            is Exception -> Single.just(Mode.FinishedLoading(id, Result.Failure(it.exception)) to null)
                            else -> try {
                                // Reads the settings just downloaded; an exception here or from
                                // building the confirmation falls to the catch below.
                                val content = resourceManager.content(id)
                                confirmContent(content).map { accept ->
                                    // An answer that comes after cancel() ended this load starts no download.
                                    var loading = false
                                    // Identity, not equality: a later load of the same id gets a
                                    // new DownloadingSettings instance, so it does not count.
                                    modeManager.useMode { loading = it === settingsMode }
                                    if (accept && loading) {
                                        // For example, a MovieContent with one button that has
                                        // only an up image yields two names, the button image and
                                        // then the movie, each turned into a (url, file) pair.
                                        val resourceDownloader = Downloader(resourceNames(content, preferredLanguages).map {
                                            resourceManager.resourceUrl(id, it) to resourceManager.resourceFile(id, it)
                                        })
                                        Mode.DownloadingResources(id, resourceDownloader) to resourceDownloader
                                    }
                                    else {
                                        Mode.FinishedLoading(id, Result.Denied) to null
                                    }
                                }
                            } catch (e: Exception) {
                                // Settings that cannot be read end the load as a Failure.
                                Single.just(Mode.FinishedLoading(id, Result.Failure(e)) to null)
                            }
                        }).subscribe { (mode, downloader) ->
                            modeManager.useMode { currentMode ->
                                // A cancel() while the confirmation was open has already finished this
                                // load, so its answer is dropped.
                                if (currentMode !== settingsMode) {
                                    // A resource downloader built for an answer that arrived too
                                    // late is canceled.
                                    downloader?.cancel()
                                    return@useMode
                                }
                                // The mode is published before subscribing to completion, so
                                // DownloadingResources comes out before the handler below can
                                // publish FinishedLoading.
                                modeManager.changeMode(mode)
                                downloader?.apply {
                                    // The outcome of the resource download becomes the final mode
                                    // for this id.
                                    completed.subscribeNext {
                                        modeManager.changeMode(when (it.exception) {
                                            is Downloader.CancelException -> Mode.FinishedLoading(id, Result.Canceled)
                                            is Exception -> Mode.FinishedLoading(id, Result.Failure(it.exception))
                                            else -> Mode.FinishedLoading(id, Result.Success)
                                        })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops whichever downloader is active and finishes the load as Canceled; in Waiting or
     * FinishedLoading it does nothing. A confirmation still open at that moment is handled by the
     * identity checks in init.
     */
    fun cancel() {
        modeManager.useMode { mode ->
            when (mode) {
                is Mode.Waiting -> {
                }
                is Mode.DownloadingSettings -> {
                    mode.downloader.cancel()
                    modeManager.changeMode(Mode.FinishedLoading(mode.contentId, Result.Canceled))
                }
                is Mode.DownloadingResources -> {
                    mode.downloader.cancel()
                    modeManager.changeMode(Mode.FinishedLoading(mode.contentId, Result.Canceled))
                }
                is Mode.FinishedLoading -> {
                }
            }
        }
    }
}

/**
 * Lets an Identified holding Content be read through a content name.
 */
internal val <C : Content> Identified<C>.content: C
    get() = value

/**
 * Buttons come first, then the parts of the specific content type; duplicates are kept, and each
 * name is resolved with get(preferredLanguages).
 */
private fun resourceNames(content: Content, preferredLanguages: List<Language>): List<String> {
        val buttonResourceNames = content.buttons.flatMap { resourceNames(it, preferredLanguages) }
        // Content subtypes other than these five throw Error.
        val additionalResourceNames = when (content) {
            is AR3DContent -> additionalResourceNames(content, preferredLanguages)
            is MovieContent -> additionalResourceNames(content, preferredLanguages)
            is VRContent -> additionalResourceNames(content, preferredLanguages)
            is ActionContent -> emptyList()
            is SpecialContent -> content.additionalResourceNames.map { it.get(preferredLanguages) }
            else -> throw Error("Never reaches here.")
        }
        return buttonResourceNames + additionalResourceNames
}

/**
 * The optional extra navigation image (zero or one name) comes first, then the CG objects in
 * order, then the tracking target.
 */
private fun additionalResourceNames(content: AR3DContent, preferredLanguages: List<Language>): List<String> {
    val extraNavigationImageResourceNames = listOf(content.extraNavigationImageResourceName?.get(preferredLanguages))
    val cgObjectResourceNames = content.cgObjects.flatMap { resourceNames(it, preferredLanguages) }
    val targetResourceNames = resourceNames(content.target, preferredLanguages)

    return extraNavigationImageResourceNames.flatten() + cgObjectResourceNames + targetResourceNames
}

private fun additionalResourceNames(content: MovieContent, preferredLanguages: List<Language>): List<String> {
    return listOf(content.resourceName.get(preferredLanguages))
}

private fun additionalResourceNames(content: VRContent, preferredLanguages: List<Language>): List<String> {
    return content.parts.map { it.resourceName.get(preferredLanguages) }
}

/**
 * Sensor and CodedRect targets add no file; TexturedRect and FeaturePoints add one name each.
 */
private fun resourceNames(target: AR3DContent.Target, preferredLanguages: List<Language>): List<String> {
    return when (target) {
        is AR3DContent.Target.Sensor -> emptyList()
        is AR3DContent.Target.TexturedRect -> additionalResourceNames(target, preferredLanguages)
        is AR3DContent.Target.CodedRect -> additionalResourceNames(target, preferredLanguages)
        is AR3DContent.Target.FeaturePoints -> additionalResourceNames(target, preferredLanguages)
    }
}

private fun additionalResourceNames(target: AR3DContent.Target.TexturedRect, preferredLanguages: List<Language>): List<String> {
    return listOf(target.resourceName.get(preferredLanguages))
}

private fun additionalResourceNames(target: AR3DContent.Target.CodedRect, preferredLanguages: List<Language>): List<String> {
    return emptyList()
}

private fun additionalResourceNames(target: AR3DContent.Target.FeaturePoints, preferredLanguages: List<Language>): List<String> {
    return listOf(target.resourceName.get(preferredLanguages))
}

/**
 * Recursive: at each level the optional audio name comes before the object's own names, so a Node
 * lists its audio and then its children depth first.
 */
private fun resourceNames(cgObject: CGObject, preferredLanguages: List<Language>): List<String> {
    val audioResourceName = listOf(cgObject.audioResourceName?.get(preferredLanguages))

    return audioResourceName.flatten() + when (cgObject) {
        is CGObject.Node -> cgObject.children.flatMap { resourceNames(it, preferredLanguages) }
        is CGObject.Rect -> resourceNames(cgObject.texture, preferredLanguages)
        is CGObject.Circle -> emptyList()
        is CGObject.Sphere -> resourceNames(cgObject.texture, preferredLanguages)
        is CGObject.Complex -> listOf(cgObject.resourceName.get(preferredLanguages))
        is CGObject.Line -> emptyList()
        is CGObject.Light -> emptyList()
        is CGObject.Special -> cgObject.resourceNames.map { it.get(preferredLanguages) }
    }
}

/**
 * Image and Movie textures name one file each; Color needs none.
 */
private fun resourceNames(texture: CGObject.Texture, preferredLanguages: List<Language>): List<String> {
    return when (texture) {
        is CGObject.Texture.Image -> listOf(texture.resourceName.get(preferredLanguages))
        is CGObject.Texture.Movie -> listOf(texture.resourceName.get(preferredLanguages))
        is CGObject.Texture.Color -> emptyList()
    }
}

/**
 * The up image is required and the down image optional, so a button yields one or two names.
 */
private fun resourceNames(button: Button, preferredLanguages: List<Language>): List<String> {
    return listOf(button.upImageResourceName.get(preferredLanguages), button.downImageResourceName?.get(preferredLanguages)).flatten()
}

/**
 * Drops nulls and keeps the order, so [a, null, b] becomes [a, b].
 */
private fun <T: Any> List<T?>.flatten(): List<T> {
    return flatMap { listOf(it).filterNotNull() }
}
