package com.welterel.areader

internal object CreateRevolutionFunction: Function4<Vector3, Double, Double, Double, CGObject.Animation.Revolution> {
    /**
     * The three Doubles pass in constructor order. Reordering these parameters would silently swap
     * degree, duration and repeatCount.
     */
    override fun invoke(axis: Vector3, degree: Double, duration: Double, repeatCount: Double)
            = CGObject.Animation.Revolution(axis, degree, duration, repeatCount)
}
