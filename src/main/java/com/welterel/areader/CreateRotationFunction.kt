package com.welterel.areader

/**
 * Shared instance that builds a Rotation with axis first, then period, forwarded unchanged.
 */
internal object CreateRotationFunction: Function2<Vector3, Double, CGObject.Animation.Rotation> {
    override fun invoke(axis: Vector3, period: Double) = CGObject.Animation.Rotation(axis, period)
}
