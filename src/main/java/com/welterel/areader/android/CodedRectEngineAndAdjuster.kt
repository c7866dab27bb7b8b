/*
 * Detects coded rects in an image and returns the first detection's class together with that
 * detection after adjustment.
 */
package com.welterel.areader.android

import jp.torrerix.ar.CodedRectEngine
import jp.torrerix.ar.Image

data class CodedRectEngineAndAdjuster(
        val engine: CodedRectEngine,
        val adjuster: CodedRectEngine.Adjuster
) {
    fun detectTarget(image: Image): Pair<Int?, CodedRectEngine.Result?> {
        val results = engine.detectTargets(image).getFirstElement()
        // With no detection, the class is null and an empty list goes to the adjuster.
        return results?.rectClass to adjuster.adjustResults(listOfNotNull(results)).getFirstElement()
    }
}
