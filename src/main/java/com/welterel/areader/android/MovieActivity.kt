/*
 * Plays one movie content full screen in a VideoView. onCreate reads the content id from the
 * intent, resolves the localized resource file and feeds completion events into Movie. It then
 * applies each transition that Movie produces and finishes the activity when the transition calls
 * for it. Playback starts in onResume and pauses in onPause.
 */
package com.welterel.areader.android

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.MediaController
import android.widget.VideoView
import com.welterel.areader.MovieContent
import java.util.concurrent.TimeUnit
import rx.Observable

class MovieActivity : Activity() {
  companion object {
    val PARAM_CONTENT_ID = "contentId"
  }

  lateinit var service: AReaderService
  val videoView: VideoView
    get() = findViewById<VideoView>(R.id.videoView)

  override fun onCreate(savedInstanceState: Bundle?) {
    // The window flags and the no-title feature are set before setContentView, because
    // requestWindowFeature must come before the content view is installed.
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.areader_activity_movie)
    service = AReaderService.getFromIntent(this, intent)
    val resourceManager = service.createResourceManager()

    val contentId = intent.getIntExtra(PARAM_CONTENT_ID, -1)
    // A missing content id makes the activity fail instead of showing an empty player.
    if (contentId == -1) throw Error()
    val content = resourceManager.content(contentId) as MovieContent
    val resourceName = content.resourceName.get(preferredLanguages)
    val resourceFile = resourceManager.resourceFile(contentId, resourceName)
    // The media player runs in another process and has to read the file
    resourceFile.parentFile.setExecutable(true, false)
    resourceFile.setReadable(true, false)
    videoView.setVideoURI(Uri.fromFile(resourceFile))
    videoView.setMediaController(MediaController(this))

    val finishPlaying = Observable.
        create<Unit> { subscriber -> videoView.setOnCompletionListener { subscriber.onNext(Unit) } }.
        throttleFirst(500, TimeUnit.MILLISECONDS)
    Movie(content, preferredLanguages, finishPlaying).transition.subscribe { transition -> makeTransition(service, transition) { finish() } }
  }

  override fun onResume() {
    super.onResume()
    videoView.start()
  }

  override fun onPause() {
    videoView.pause()
    super.onPause()
  }
}
