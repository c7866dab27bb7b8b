package com.welterel.areader

/**
 * Sealed, so a `when` over CGObject (or over Texture and Animation) can be exhaustive without an
 * else branch. A new subclass makes such expressions fail to compile until they handle it. Each
 * subclass forwards the seven shared values positionally, so their order must match this
 * constructor.
 */
sealed class CGObject(
    val name: Multilingual<String>,
    val audioResourceName: Multilingual<String>?,
    val numberOfLoops: Int,
    val transformation: Matrix4x4,
    val animation: Animation?,
    val visibility: Visibility,
    val lighted: Boolean
) {
    class Rect(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        val texture: Texture
    ): CGObject(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted)

    class Sphere(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        val texture: Texture,
        val numberOfSlices: Int,
        val numberOfStacks: Int
    ): CGObject(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted)

    class Line(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        val vertex1: Vector3,
        val vertex2: Vector3,
        val color1: Color,
        val color2: Color,
        val lineWidth: Double
    ): CGObject(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted)

    class Circle(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        val numberOfVertices: Int,
        val color: Color,
        val lineWidth: Double
    ): CGObject(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted)

    class Light(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        val ambient: Color?,
        val diffuse: Color?,
        val specular: Color?,
        val position: Vector4?
    ): CGObject(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted)

    class Node(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        val children: List<CGObject>
    ): CGObject(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted)

    class Complex(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        val resourceName: Multilingual<String>
    ): CGObject(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted)

    class Special(
        name: Multilingual<String>,
        audioResourceName: Multilingual<String>?,
        numberOfLoops: Int,
        transformation: Matrix4x4,
        animation: Animation?,
        visibility: Visibility,
        lighted: Boolean,
        val identifier: String,
        val resourceNames: List<@JvmSuppressWildcards Multilingual<String>>
    ): CGObject(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted)

    sealed class Texture
    {
        class Image(val resourceName: Multilingual<String>): Texture()
        class Movie(val resourceName: Multilingual<String>, val hasAlpha: Boolean): Texture()
        // Inside Texture the bare name Color means this nested class, so the colour type must be
        // fully qualified. Otherwise the property would have type Texture.Color.
        class Color(val color: com.welterel.areader.Color): Texture()
    }

    sealed class Animation
    {
        class Rotation(val axis: Vector3, val period: Double): Animation()
        class Revolution(val axis: Vector3, val period: Double, val radius: Double, val initialPhase: Double): Animation()
        class Special(val identifier: String): Animation()
    }

    /**
     * Both flags default to true, so Visibility() shows the object whether or not it is lit. The
     * flags are var and take part in equals and hashCode, so mutating an instance used as a map
     * key or set element breaks lookups.
     */
    data class Visibility(var whenUnlighted: Boolean = true, var whenLighted: Boolean = true)
}
