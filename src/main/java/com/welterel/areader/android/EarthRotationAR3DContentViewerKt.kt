package com.welterel.areader.android

internal val precessionAngularVelocity = -Math.PI / 3 // 歳差の角速度
internal val normalRotationAngularVelocity = 2.0 * Math.PI / 3 // 自転の角速度（通常）
/**
 * Both rates are var and are read on every sample, so a change applies from the next step.
 */
internal var blendedHighSpeedRotationAngularVelocity = normalRotationAngularVelocity * 15
internal var highSpeedRotationAngularVelocity = normalRotationAngularVelocity * 10
