/*
 * Shows a navigation image. The resource name is picked for the activity's preferred languages,
 * resolved to a file under this content's id, decoded into a bitmap and set on the image view
 * before the view is made visible. It touches views, so it must run on the UI thread.
 */
package com.welterel.areader.android

import android.graphics.BitmapFactory
import android.view.View

import com.welterel.areader.Multilingual

internal class LoadNavigationImageRunnable(
    private val presenter: AR3DContentPresenter,
    private val content: AR.AR3DContent,
    private val resourceName: Multilingual<String>
) : Runnable {
    override fun run() {
        val manager = presenter.activity.service.createResourceManager()
        val localizedResourceName = resourceName.get(presenter.activity.preferredLanguages)
        val file = manager.resourceFile(content.id, localizedResourceName)
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        presenter.activity.extraNavigationImageView.setImageBitmap(bitmap)
        presenter.activity.extraNavigationView.visibility = View.VISIBLE
    }
}
