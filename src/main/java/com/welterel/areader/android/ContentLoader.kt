package com.welterel.areader.android

import com.welterel.areader.Content
import com.welterel.areader.Language
import rx.Observable
import rx.Single
import rx.subjects.PublishSubject

class ContentLoader(
        private val resourceManager: ResourceManager,
        preferredLanguages: List<Language>,
        confirmContent: (Content) -> Single<Boolean>,
        confirmError: (Exception) -> Single<Unit>,
        contentId: Observable<Int>
) {
    /**
     * Modes run Waiting, then DownloadingSettings, then DownloadingResources, then
     * FinishedLoading. Any stage may jump straight to FinishedLoading.
     */
    sealed class Mode {
        object Waiting: Mode()
        class DownloadingSettings(val contentId: Int, val downloader: Downloader): Mode()
        class DownloadingResources(val contentId: Int, val downloader: Downloader): Mode()
        class FinishedLoading(val contentId: Int, val result: Result): Mode()
    }

    sealed class Result {
        object Success: Result()
        class Failure(val exception: Exception): Result()
        object Canceled: Result()
        object Denied: Result()
    }

    private data class Downloading(val contentId: Int, val progress: Observable<Float>)

    private val _mode = PublishSubject.create<Mode>()

    /**
     * Built on a PublishSubject, so a subscriber sees only modes changed after it subscribes.
     */
    val mode = _mode.share()

    /**
     * Starts in Waiting and publishes each changeMode to _mode.
     */
    internal val modeManager = ModeManager<Mode>(Mode.Waiting, _mode, confirmError)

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
                // Success is emitted only after the settings file has downloaded, so the content
                // is expected to be present. A null throws here.
                Observable.just(Identified(id, resourceManager.content(id)!!))
            }
            else -> Observable.empty()
        }
    }.share()

    /**
     * Emits once per load, when the settings download begins.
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
        contentId.subscribe2 { id ->
            modeManager.useMode { mode ->
                if (mode is Mode.Waiting) {
                    // Reached only while Waiting, so an id that arrives during a load or after
                    // FinishedLoading is ignored.
                    val url = ResourceManager.contentUrl(id)
                    val file = resourceManager.contentFile(id)
                    val downloader = Downloader(listOf(url to file))
                    modeManager.changeMode(Mode.DownloadingSettings(id, downloader))
                    downloader.completed.subscribe2 {
                        (when (it.exception) {
                            is Downloader.CancelException -> Single.just(Mode.FinishedLoading(id, Result.Canceled) to null)
                            is Exception -> Single.just(Mode.FinishedLoading(id, Result.Failure(it.exception)) to null)
                            else -> {
                                val content = resourceManager.content(id)
                                confirmContent(content).map { accept ->
                                    if (accept) {
                                        val rd = Downloader(resourceNames(content, preferredLanguages).map {
                                            resourceManager.resourceUrl(id, it) to resourceManager.resourceFile(id, it)
                                        })
                                        // The downloader travels with its mode so its completion
                                        // is watched only after DownloadingResources has been
                                        // published.
                                        Mode.DownloadingResources(id, rd) to rd
                                    }
                                    else {
                                        Mode.FinishedLoading(id, Result.Denied) to null
                                    }
                                }
                            }
                        }).subscribe { (mode, downloader) ->
                            modeManager.changeMode(mode)
                            // Only the accepted path carries a downloader. Canceled, Failure and
                            // Denied end here with no second stage.
                            downloader?.apply {
                                completed.subscribe2 {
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

    /**
     * Stops the active downloader and reports Canceled right away. In Waiting or FinishedLoading
     * there is nothing to stop, so it does nothing.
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
