/*
 * Pairs a detection engine with an adjuster, so each detection pass returns results already run
 * through adjustResults.
 */
package com.welterel.areader.android

import jp.torrerix.ar.Image
import jp.torrerix.ar.TexturedRectEngine

data class TexturedRectEngineAndAdjuster(val engine: TexturedRectEngine, val adjuster: TexturedRectEngine.Adjuster) {
    fun detectTargets(image: Image): List<TexturedRectEngine.Result> {
        return adjuster.adjustResults(engine.detectTargets(image))
    }
}
