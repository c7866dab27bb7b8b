package jp.torrerix.ar.rx

import jp.torrerix.ar.ARView
import jp.torrerix.ar.Image
import rx.Emitter
import rx.Observable

/**
 * The processing results of arView, one per rendered frame. On subscription the view's delegate is
 * set to run process on each camera image and the view's video stream is started; each result is
 * emitted after the preview is drawn, on the rendering thread with the GL context current (null
 * until a frame has been processed). Unsubscribing stops the stream and clears the delegate.
 */
fun <R> rx_results(arView: ARView<R>, process: (Image) -> R): Observable<R?> =
	Observable.create({ emitter: Emitter<R?> ->
		val delegate = object : ARView.SimpleDelegate<R>() {
			override fun createProcessingResultForImage(sender: ARView<R>, image: Image): R? = process(image)

			override fun didRenderPreview(sender: ARView<R>, result: R?) {
				emitter.onNext(result)
			}
		}
		arView.delegate = delegate
		emitter.setCancellation {
			arView.videoStream.stop()
			if (arView.delegate === delegate) {
				arView.delegate = null
			}
		}
		arView.videoStream.start()
	}, Emitter.BackpressureMode.LATEST)
