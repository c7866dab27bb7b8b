/*
 * Gives width*height*4 integer-divided by toMegabyte; 1024x1024 with toMegabyte 1048576 gives 4.
 */
package com.welterel.areader.android

private class ImageSizeInMegabyte(private val toMegabyte: Int) : Function2<Int, Int, Int> {

    // 4 bytes per pixel (ARGB_8888)
    override fun invoke(width: Int, height: Int): Int {
        return width * height * 4 / toMegabyte
    }

}
