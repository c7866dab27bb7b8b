/*
 * Runs the splash screen: it fades the splash image in and out, checks or requests camera and
 * storage permissions, and passes both outcomes with the installed version to Splash. If Splash
 * reports the version too old, a dialog closes the activity; when its transition fires, the
 * activity moves on and finishes. Permission answers come back through onRequestPermissionsResult,
 * which completes the emitter stored when the permission Single is subscribed.
 */
package com.welterel.areader.android

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.widget.ImageView
import rx.Single
import rx.SingleSubscriber
import rx.Subscription

class SplashActivity: Activity() {

    lateinit var service: AReaderService
    lateinit var transitionSubscription: Subscription
    lateinit var versionSubscription: Subscription
    /**
     * Assigned inside the permission Single on subscription; onRequestPermissionsResult completes
     * it, and reading it before that assignment throws.
     */
    lateinit var requestPermissionsSubscriber: SingleSubscriber<in Boolean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.areader_activity_splash)
        val service = AReaderService.getFromIntentOrCreate(this, intent)
        this.service = service
        // Keeps one view reference for the animation; the getter below calls findViewById on every
        // access.
        val splash = splash

        val prefs = getSharedPreferences("AReader", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Clears this flag on every launch of the splash.
        editor.putBoolean("family-policy-alert-dont-show", false);
        editor.apply()

        // Fades in over 1000 ms, then after a 1000 ms delay fades out over 1000 ms, then succeeds:
        // about 3 s in all.
        val animator = Single.create<Unit> { emitter ->
            splash
                .animate()
                .setStartDelay(0)
                .setDuration(1000)
                .alpha(1.0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        splash
                            .animate()
                            .setStartDelay(1000)
                            .setDuration(1000)
                            .alpha(0.0f)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    emitter.onSuccess(Unit)
                                }
                            })
                            .start()
                    }
                })
                .start()
        }

        // ask camera and storage permission
        val requestPermissions = Single.create<Boolean> { emitter ->
            requestPermissionsSubscriber = emitter
            // Both granted: succeed at once. Otherwise the answer arrives later through the stored
            // emitter; the result callback ignores request code 1.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // already granted
                emitter.onSuccess(true)
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1)
            }
        }

        val packageManager = packageManager
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        // !! throws if the installed versionName does not parse.
        val version = Version.parse(versionName)!!
        val embedding = service.isEmbedding()
        val splashModel = Splash(version, animator, requestPermissions, embedding)

        // The value is emitted from the version worker thread, so the dialog is built inside
        // runOnUiThread.
        this.versionSubscription = splashModel.versionAvailable.subscribeNext { available ->
            if (! available) {
                runOnUiThread {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(R.string.areader_util_update)
                    builder.setNeutralButton(R.string.areader_ok) { _, _ ->
                        finish()
                    }
                    // With cancel disabled, the OK button is the only way out, and it finishes the
                    // activity.
                    builder.setCancelable(false)
                    val alert = builder.create()
                    alert.show()
                }
            }
        }

        // Emits only when the version is available and both permissions are granted. Otherwise the
        // activity stays on the splash. Both subscriptions are kept to be dropped in onDestroy.
        this.transitionSubscription = splashModel.transition.subscribeNext { transition ->
            runOnUiThread {
                makeTransition(service, transition) { finish() }
            }
        }
    }

    /**
     * Stops callbacks into the destroyed activity; both fields are assigned only near the end of
     * onCreate.
     */
    override fun onDestroy() {
        transitionSubscription.unsubscribe()
        versionSubscription.unsubscribe()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Pairs each permission with its result, e.g. [CAMERA, WRITE_EXTERNAL_STORAGE] with
        // [GRANTED, DENIED] gives allGranted false. Empty arrays leave both keys missing, which
        // compare unequal, so allGranted is false.
        val result = mapOf(*permissions.zip(grantResults.toTypedArray()).toTypedArray())
        val allGranted = result[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED &&
                         result[Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED
        requestPermissionsSubscriber.onSuccess(allGranted)
    }

    val splash: ImageView
        get() = findViewById<ImageView>(R.id.splash)
}
