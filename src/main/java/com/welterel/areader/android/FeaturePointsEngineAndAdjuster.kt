/*
 * Runs target detection on an image with the engine, then passes those raw results through the
 * adjuster, whose output is returned.
 */
package com.welterel.areader.android

import jp.torrerix.ar.FeaturePointsEngine
import jp.torrerix.ar.Image

/** 特徴点抽出エンジンとAdjusterの組
 *  @param engine: 特徴点抽出エンジン
 *  @param adjuster: 抽出結果にフィードバックをかけるAdjuster */
data class FeaturePointsEngineAndAdjuster(val engine: FeaturePointsEngine, val adjuster: FeaturePointsEngine.Adjuster) {
    fun detectTargets(image: Image): List<FeaturePointsEngine.Result> =
            adjuster.adjustResults(engine.detectTargets(image))
}
