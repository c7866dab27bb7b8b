package com.welterel.areader

internal object CreateRevolutionFunction: Function4<Vector3, Double, Double, Double, CGObject.Animation.Revolution> {
    /**
     * The three Doubles pass in constructor order. Reordering these parameters would silently swap
     * period, radius and initialPhase.
     */
    override fun invoke(axis: Vector3, period: Double, radius: Double, initialPhase: Double)
            = CGObject.Animation.Revolution(axis, period, radius, initialPhase)
}
