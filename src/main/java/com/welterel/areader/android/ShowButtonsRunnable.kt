/*
 * Builds one image button for each Button description and places it on the buttons view, with
 * positions and sizes given as fractions of that view. Each up image is read from the content's
 * resource files in the preferred language. The pressed image is read the same way or, if none is
 * named, made by darkening the up image. Taps reach the presenter through ButtonClickListener. The
 * view must already be laid out, because its pixel size scales every button and is used as a
 * divisor.
 */
package com.welterel.areader.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.welterel.areader.Button
import jp.torrerix.android.view.ScalableLayout

internal class ShowButtonsRunnable(val presenter: AR3DContentPresenter, private val buttons: List<Button>, private val content: AR.AR3DContent) : Runnable {
    override fun run() {
        val viewWidth = presenter.activity.buttonsView.width
        val viewHeight = presenter.activity.buttonsView.height

        // The base size is set to the view's current pixel size, which is the unit the layout
        // params below are given in.
        presenter.activity.buttonsView.baseWidth = viewWidth.toDouble()
        presenter.activity.buttonsView.baseHeight = viewHeight.toDouble()

        for (button in buttons) {
            val upBitmap = BitmapFactory.decodeFile(presenter.activity.service.createResourceManager().resourceFile(content.id, button.upImageResourceName.get(presenter.activity.preferredLanguages)).absolutePath)
            val upDrawable = BitmapDrawable(presenter.activity.resources, upBitmap)
            val downImageResourceName = button.downImageResourceName
            val downDrawable =
                    if (downImageResourceName == null) {
                        // No pressed image given: darken the up image instead
                        val bitmap = Bitmap.createBitmap(upBitmap.width, upBitmap.height, upBitmap.config)
                        val c = Canvas(bitmap)
                        val paint = Paint()
                        // Multiplies each RGB channel by 0x7f/0xff, about one half, and adds
                        // nothing, so the pressed look is a darker copy of the up image.
                        paint.colorFilter = LightingColorFilter(0x7f7f7f, 0)
                        c.drawBitmap(upBitmap, 0f, 0f, paint)
                        BitmapDrawable(presenter.activity.resources, bitmap)
                    }
                    else {
                        val downBitmap = BitmapFactory.decodeFile(presenter.activity.service.createResourceManager().resourceFile(content.id, downImageResourceName.get(presenter.activity.preferredLanguages)).absolutePath)
                        BitmapDrawable(presenter.activity.resources, downBitmap)
                    }
            val states = StateListDrawable()
            // Pressed must be added before enabled, because the first matching state wins and a
            // pressed button is also enabled.
            states.addState(intArrayOf(android.R.attr.state_pressed), downDrawable)
            states.addState(intArrayOf(android.R.attr.state_enabled), upDrawable)
            val imageButton = ImageButton(presenter.activity).apply {
                setImageDrawable(states)
                scaleType = ImageView.ScaleType.FIT_XY
                setBackgroundColor(0)
                visibility = View.VISIBLE
                // A button without an action gets no listener, so tapping it does nothing.
                button.action?.let {
                    setOnClickListener(ButtonClickListener(it, this@ShowButtonsRunnable, this))
                }
            }
            // Width and Height keep the bitmap's aspect ratio on screen. For example, Width 0.2
            // with a 200x100 bitmap in a 1000x500 view gives a height of 0.2*100/200*1000/500 =
            // 0.2, which is 200x100 pixels.
            val (buttonWidth, buttonHeight) = when (val size = button.size) {
                is Button.Size.Width -> size.value to size.value * upBitmap.height / upBitmap.width * viewWidth/viewHeight
                is Button.Size.Height -> size.value * upBitmap.width / upBitmap.height * viewHeight/viewWidth to size.value
                is Button.Size.Both -> size.value.width to size.value.height
            }
            // The reference point is a fraction of the button's own size. For example, position
            // 0.5, reference 0.5 and width 0.2 give x = 0.4, which centres the button on its
            // position.
            val buttonX = button.position.x + -button.referencePoint.x * buttonWidth
            val buttonY = button.position.y + -button.referencePoint.y * buttonHeight
            // The fractions are multiplied by the view's pixel size.
            presenter.activity.buttonsView.addView(imageButton, ScalableLayout.LayoutParams(
                    buttonX * viewWidth, buttonY * viewHeight, buttonWidth * viewWidth, buttonHeight * viewHeight
            ))
        }
    }
}
