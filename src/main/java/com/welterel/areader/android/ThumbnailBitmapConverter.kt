/*
 * Copies a bitmap into a new ARGB_8888 bitmap of the requested size. It draws the source directly
 * when the size matches, and otherwise draws an unfiltered scaled copy.
 */
package com.welterel.areader.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

internal object ThumbnailBitmapConverter : (Bitmap, Int, Int) -> Bitmap {

    override fun invoke(source: Bitmap, width: Int, height: Int): Bitmap {
        val paint = Paint()
        val dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dest)
        if (width == source.width && height == source.height) {
            canvas.drawBitmap(source, 0.0f, 0.0f, paint)
        } else {
            val scale = Bitmap.createScaledBitmap(source, width, height, false)
            canvas.drawBitmap(scale, 0.0f, 0.0f, paint)
            // This branch only runs when the size differs, so the scaled bitmap is a separate
            // copy; recycling it leaves the source and the result untouched.
            scale.recycle()
        }
        return dest
    }
}
