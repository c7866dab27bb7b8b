/*
 * Defines the scene-object model as a sealed hierarchy and the decoders that build it from JSON.
 * Each decoder reads a "type" string and matches it against a subclass's simple name. It then
 * feeds the parsed fields one by one into a curried factory, so every result is either a built
 * object or a JsonException. The Json and Result<Json, JsonException> extension properties are the
 * entry points, and each Result version forwards a failure or delegates to the Json version. Node
 * children are decoded by recursing through cgObject, and cgObjects walks a finished tree back
 * into a flat list.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.boolean
import jp.co.torrerix.kaja.double
import jp.co.torrerix.kaja.int
import jp.co.torrerix.kaja.list
import jp.co.torrerix.kaja.optional
import jp.co.torrerix.kaja.sequence
import jp.co.torrerix.kaja.string
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.flatten
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

/**
 * Holds the seven fields every variant shares; each subclass passes them straight through and adds
 * its own. createCGObject decodes these shared fields the same way for all eight variants and in
 * this constructor order.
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
    /**
     * Flat textured shape; its texture is read without optional and decoded through the Texture
     * dispatcher.
     */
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

    /**
     * Besides the texture, numberOfSlices and numberOfStacks are both read as integers without
     * optional or default.
     */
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

    /**
     * Segment between two points with a colour at each end; none of its five own fields is wrapped
     * in optional when decoding.
     */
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

    /**
     * numberOfVertices, color and lineWidth are all read without optional when decoding.
     */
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

    /**
     * The four lighting fields are nullable and decoded with optional and no default, so any
     * subset of them may be given in JSON.
     */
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

    /**
     * Only variant that nests others: children are decoded by recursing into Json.cgObject, and
     * cgObjects flattens them again.
     */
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

    /**
     * Refers to its content only through a multilingual resource name, which decoding reads
     * without optional.
     */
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

    /**
     * JvmSuppressWildcards keeps the Java signature of resourceNames as List<Multilingual<String>>
     * rather than a wildcard type.
     */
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

    /**
     * Decoded by createTexture; the simple names of the three cases are the accepted "type"
     * values, so renaming a case changes the JSON format it reads.
     */
    sealed class Texture
    {
        class Image(val resourceName: Multilingual<String>): Texture()
        class Movie(val resourceName: Multilingual<String>, val hasAlpha: Boolean): Texture()
        // Fully qualified to reach the top-level Color type, because inside Texture the bare name
        // Color would resolve to this nested class.
        class Color(val color: com.welterel.areader.Color): Texture()
    }

    /**
     * Decoded by createAnimation; as with Texture, the case names are the JSON "type" values.
     * Special here never clashes with CGObject.Special because each dispatcher compares only
     * against its own cases.
     */
    sealed class Animation
    {
        class Rotation(val axis: Vector3, val period: Double): Animation()
        class Revolution(val axis: Vector3, val period: Double, val radius: Double, val initialPhase: Double): Animation()
        class Special(val identifier: String): Animation()
    }

    /**
     * Both flags are mutable and default to true. Each createCGObject branch builds a fresh
     * instance as its default, so changing one object's visibility does not affect another's.
     */
    data class Visibility(var whenUnlighted: Boolean = true, var whenLighted: Boolean = true)
}

/**
 * Returns the CGObject whose class simple name equals type. For example, type "Sphere" selects the
 * Sphere branch, which reads texture, numberOfSlices and numberOfStacks on top of the shared
 * fields. A name matching no branch, such as "Cube", falls through to the failure at the end.
 */
fun createCGObject(type: String, json: Json): Result<CGObject, JsonException> {
    // Each lambda repeats its constructor's parameter list so that curry can turn it into a chain
    // of one-argument functions; the mp/ap chain in its branch must supply values in exactly this
    // order.
    val createComplex = { name: Multilingual<String>, audioResourceName: Multilingual<String>?, numberOfLoops: Int, transformation: Matrix4x4, animation: CGObject.Animation?, visibility: CGObject.Visibility, lighted: Boolean, resourceName: Multilingual<String> ->
        CGObject.Complex(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted, resourceName)
    }
    val createRect = { name: Multilingual<String>, audioResourceName: Multilingual<String>?, numberOfLoops: Int, transformation: Matrix4x4, animation: CGObject.Animation?, visibility: CGObject.Visibility, lighted: Boolean, texture: CGObject.Texture ->
        CGObject.Rect(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted, texture)
    }
    val createSphere = { name: Multilingual<String>, audioResourceName: Multilingual<String>?, numberOfLoops: Int, transformation: Matrix4x4, animation: CGObject.Animation?, visibility: CGObject.Visibility, lighted: Boolean, texture: CGObject.Texture, numberOfSlices: Int, numberOfStacks: Int ->
        CGObject.Sphere(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted, texture, numberOfSlices, numberOfStacks)
    }
    val createLine = { name: Multilingual<String>, audioResourceName: Multilingual<String>?, numberOfLoops: Int, transformation: Matrix4x4, animation: CGObject.Animation?, visibility: CGObject.Visibility, lighted: Boolean, vertex1: Vector3, vertex2: Vector3, color1: Color, color2: Color, lineWidth: Double ->
        CGObject.Line(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted, vertex1, vertex2, color1, color2, lineWidth)
    }
    val createCircle = { name: Multilingual<String>, audioResourceName: Multilingual<String>?, numberOfLoops: Int, transformation: Matrix4x4, animation: CGObject.Animation?, visibility: CGObject.Visibility, lighted: Boolean, numberOfVertices: Int, color: Color, lineWidth: Double ->
        CGObject.Circle(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted, numberOfVertices, color, lineWidth)
    }
    val createLight = { name: Multilingual<String>, audioResourceName: Multilingual<String>?, numberOfLoops: Int, transformation: Matrix4x4, animation: CGObject.Animation?, visibility: CGObject.Visibility, lighted: Boolean, ambient: Color?, diffuse: Color?, specular: Color?, position: Vector4? ->
        CGObject.Light(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted, ambient, diffuse, specular, position)
    }
    val createNode = { name: Multilingual<String>, audioResourceName: Multilingual<String>?, numberOfLoops: Int, transformation: Matrix4x4, animation: CGObject.Animation?, visibility: CGObject.Visibility, lighted: Boolean, children: List<CGObject> ->
        CGObject.Node(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted, children)
    }
    val createSpecial = { name: Multilingual<String>, audioResourceName: Multilingual<String>?, numberOfLoops: Int, transformation: Matrix4x4, animation: CGObject.Animation?, visibility: CGObject.Visibility, lighted: Boolean, identifier: String, resourceNames: List<Multilingual<String>> ->
        CGObject.Special(name, audioResourceName, numberOfLoops, transformation, animation, visibility, lighted, identifier, resourceNames)
    }

    // Besides these, transformation defaults to Matrix4x4.identity and visibility to both flags
    // true. animation and audioResourceName use optional without a default, matching their
    // nullable types.
    val defaultLighted = true
    val defaultNumberOfLoops = 0

    // Each branch applies the curried factory to the parsed fields in parameter order;
    // the first failing field makes the whole result a failure.
    when (type) {
        // The when is a statement, not an expression, so a new subclass compiles without a branch
        // here; its JSON would then reach the failure below.
        CGObject.Complex::class.java.simpleName ->
            return createComplex.curry()
                    .mp(json.get("name").multilingual { it.string })
                    .ap(json.get("audioResourceName").multilingual { it.string }.optional)
                    .ap(json.get("numberOfLoops").int.optional(defaultNumberOfLoops))
                    .ap(json.get("transformation").matrix4x4.optional(Matrix4x4.identity))
                    .ap(json.get("animation").animation.optional)
                    .ap(json.get("visibility").visibility.optional(CGObject.Visibility()))
                    .ap(json.get("lighted").boolean.optional(defaultLighted))
                    .ap(json.get("resourceName").multilingual { it.string })
        CGObject.Rect::class.java.simpleName ->
            return createRect.curry()
                    .mp(json.get("name").multilingual { it.string })
                    .ap(json.get("audioResourceName").multilingual { it.string }.optional)
                    .ap(json.get("numberOfLoops").int.optional(defaultNumberOfLoops))
                    .ap(json.get("transformation").matrix4x4.optional(Matrix4x4.identity))
                    .ap(json.get("animation").animation.optional)
                    .ap(json.get("visibility").visibility.optional(CGObject.Visibility()))
                    .ap(json.get("lighted").boolean.optional(defaultLighted))
                    .ap(json.get("texture").texture)
        CGObject.Sphere::class.java.simpleName ->
            return createSphere.curry()
                    .mp(json.get("name").multilingual { it.string })
                    .ap(json.get("audioResourceName").multilingual { it.string }.optional)
                    .ap(json.get("numberOfLoops").int.optional(defaultNumberOfLoops))
                    .ap(json.get("transformation").matrix4x4.optional(Matrix4x4.identity))
                    .ap(json.get("animation").animation.optional)
                    .ap(json.get("visibility").visibility.optional(CGObject.Visibility()))
                    .ap(json.get("lighted").boolean.optional(defaultLighted))
                    .ap(json.get("texture").texture)
                    .ap(json.get("numberOfSlices").int)
                    .ap(json.get("numberOfStacks").int)
        // Swapping two ap lines of the same type, such as vertex1 and vertex2 or color1 and
        // color2, still compiles but swaps the decoded values. Each chain must therefore stay
        // aligned with its factory's parameters.
        CGObject.Line::class.java.simpleName ->
            return createLine.curry()
                    .mp(json.get("name").multilingual { it.string })
                    .ap(json.get("audioResourceName").multilingual { it.string }.optional)
                    .ap(json.get("numberOfLoops").int.optional(defaultNumberOfLoops))
                    .ap(json.get("transformation").matrix4x4.optional(Matrix4x4.identity))
                    .ap(json.get("animation").animation.optional)
                    .ap(json.get("visibility").visibility.optional(CGObject.Visibility()))
                    .ap(json.get("lighted").boolean.optional(defaultLighted))
                    .ap(json.get("vertex1").vector3)
                    .ap(json.get("vertex2").vector3)
                    .ap(json.get("color1").color)
                    .ap(json.get("color2").color)
                    .ap(json.get("lineWidth").flatMap { it.double })
        CGObject.Circle::class.java.simpleName ->
            return createCircle.curry()
                    .mp(json.get("name").multilingual { it.string })
                    .ap(json.get("audioResourceName").multilingual { it.string }.optional)
                    .ap(json.get("numberOfLoops").int.optional(defaultNumberOfLoops))
                    .ap(json.get("transformation").matrix4x4.optional(Matrix4x4.identity))
                    .ap(json.get("animation").animation.optional)
                    .ap(json.get("visibility").visibility.optional(CGObject.Visibility()))
                    .ap(json.get("lighted").boolean.optional(defaultLighted))
                    .ap(json.get("numberOfVertices").int)
                    .ap(json.get("color").color)
                    .ap(json.get("lineWidth").double)
        CGObject.Light::class.java.simpleName ->
            return createLight.curry()
                    .mp(json.get("name").multilingual { it.string })
                    .ap(json.get("audioResourceName").multilingual { it.string }.optional)
                    .ap(json.get("numberOfLoops").int.optional(defaultNumberOfLoops))
                    .ap(json.get("transformation").matrix4x4.optional(Matrix4x4.identity))
                    .ap(json.get("animation").animation.optional)
                    .ap(json.get("visibility").visibility.optional(CGObject.Visibility()))
                    .ap(json.get("lighted").boolean.optional(defaultLighted))
                    .ap(json.get("ambient").color.optional)
                    .ap(json.get("diffuse").color.optional)
                    .ap(json.get("specular").color.optional)
                    .ap(json.get("position").vector4.optional)
        // children is read as a list, and each element is decoded through Json.cgObject, which
        // recurses for nested nodes. sequence turns the list of results into one result holding a
        // list.
        CGObject.Node::class.java.simpleName ->
            return createNode.curry()
                    .mp(json.get("name").multilingual { it.string })
                    .ap(json.get("audioResourceName").multilingual { it.string }.optional)
                    .ap(json.get("numberOfLoops").int.optional(defaultNumberOfLoops))
                    .ap(json.get("transformation").matrix4x4.optional(Matrix4x4.identity))
                    .ap(json.get("animation").animation.optional)
                    .ap(json.get("visibility").visibility.optional(CGObject.Visibility()))
                    .ap(json.get("lighted").boolean.optional(defaultLighted))
                    .ap(json.get("children").list.flatMap { it.map { it.cgObject }.sequence() })
        // identifier is a plain string, while each entry of resourceNames is decoded as a
        // multilingual string through the same list-and-sequence pattern as Node children.
        CGObject.Special::class.java.simpleName ->
            return createSpecial.curry()
                    .mp(json.get("name").multilingual { it.string })
                    .ap(json.get("audioResourceName").multilingual { it.string }.optional)
                    .ap(json.get("numberOfLoops").int.optional(defaultNumberOfLoops))
                    .ap(json.get("transformation").matrix4x4.optional(Matrix4x4.identity))
                    .ap(json.get("animation").animation.optional)
                    .ap(json.get("visibility").visibility.optional(CGObject.Visibility()))
                    .ap(json.get("lighted").boolean.optional(defaultLighted))
                    .ap(json.get("identifier").string)
                    .ap(json.get("resourceNames").list.flatMap { it.map { it.multilingual { it.string } }.sequence() })
    }
    // Reached only when no branch matched; the exception carries the JSON that failed and the
    // family name "CGObject".
    return Result.Failure(IllegalTypeNameException(json, "CGObject"))
}

/**
 * Reads "type" as a string and applies the curried createCGObject to it and to this JSON wrapped
 * in Success. That yields a result of a result, and flatten collapses it, so a bad "type" and a
 * failed decode both come back as one failure.
 */
val Json.cgObject: Result<CGObject, JsonException>
    get() = ::createCGObject.curry().mp(this.get("type").string).ap(Result.Success(this)).flatten()

/**
 * Lets a field lookup that already produced a Result be decoded directly. A lookup failure is
 * re-wrapped with the same exception, changing only the success type.
 */
val Result<Json, JsonException>.cgObject: Result<CGObject, JsonException>
    get() {
        return when (this) {
            is Result.Success -> this.value.cgObject
            is Result.Failure -> Result.Failure(this.exception)
        }
    }

/**
 * Pre-order flattening: a node comes before its descendants. For example, Node A with children
 * Rect B and Node C, where C holds Sphere D, gives [A, B, C, D]. Any non-Node gives a one-element
 * list of itself.
 */
val CGObject.cgObjects: List<CGObject> get() =
        when (this) {
            is CGObject.Node -> listOf(this) + this.children.flatMap { it.cgObjects }
            else -> listOf(this)
        }

/**
 * Uses the same dispatch as createCGObject for the three texture kinds. Image reads resourceName,
 * Movie reads resourceName and hasAlpha, and Color reads color. Any other type yields an
 * IllegalTypeNameException naming "CGObject.Texture".
 */
fun createTexture(type: String, json: Json): Result<CGObject.Texture, JsonException> {
    val createImage = { resourceName: Multilingual<String> -> CGObject.Texture.Image(resourceName) }
    val createMovie = { resourceName: Multilingual<String>, hasAlpha: Boolean -> CGObject.Texture.Movie(resourceName, hasAlpha) }
    val createColor = { color: Color -> CGObject.Texture.Color(color) }

    return when (type) {
        CGObject.Texture.Image::class.java.simpleName ->
            createImage.curry().mp(json.get("resourceName").multilingual { it.string })
        CGObject.Texture.Movie::class.java.simpleName ->
            createMovie.curry().mp(json.get("resourceName").multilingual { it.string }).ap(json.get("hasAlpha").boolean)
        CGObject.Texture.Color::class.java.simpleName ->
            createColor.curry().mp(json.get("color").color)
        else ->
            Result.Failure(IllegalTypeNameException(json, "CGObject.Texture"))
    }
}

/**
 * Same read-type, apply, then flatten pattern as Json.cgObject, routed to createTexture.
 */
val Json.texture: Result<CGObject.Texture, JsonException>
    get() = ::createTexture.curry().mp(this.get("type").string).ap(Result.Success(this)).flatten()

/**
 * Forwards a lookup failure with its exception; otherwise decodes the wrapped JSON as a texture.
 */
val Result<Json, JsonException>.texture: Result<CGObject.Texture, JsonException>
    get() {
        return when (this) {
            is Result.Success -> this.value.texture
            is Result.Failure -> Result.Failure(this.exception)
        }
    }

/**
 * Rotation reads period and takes axis through optional. Revolution reads period and radius and
 * takes axis and initialPhase through optional. Special reads only identifier.
 */
fun createAnimation(type: String, json: Json): Result<CGObject.Animation, JsonException> {
    val createRotation = { axis: Vector3, period: Double -> CGObject.Animation.Rotation(axis, period) }
    val createRevolution = { axis: Vector3, period: Double, radius: Double, initialPhase: Double -> CGObject.Animation.Revolution(axis, period, radius, initialPhase) }
    val createSpecial = { identifier: String -> CGObject.Animation.Special(identifier) }

    return when (type) {
        // The default axis handed to optional is the zero vector Vector3(0, 0, 0).
        CGObject.Animation.Rotation::class.java.simpleName ->
            createRotation.curry().mp(json.get("axis").vector3.optional(Vector3(listOf(0.0, 0.0, 0.0)))).ap(json.get("period").flatMap { it.double })
        // Shares the zero-vector axis default with Rotation, and initialPhase defaults to 0.0.
        // Only period and radius are read without optional.
        CGObject.Animation.Revolution::class.java.simpleName ->
            createRevolution.curry().mp(json.get("axis").vector3.optional(Vector3(listOf(0.0, 0.0, 0.0)))).ap(json.get("period").double).ap(json.get("radius").double).ap(json.get("initialPhase").double.optional(0.0))
        CGObject.Animation.Special::class.java.simpleName ->
            createSpecial.curry().mp(json.get("identifier").string)
        else ->
            Result.Failure(IllegalTypeNameException(json, "CGObject.Animation"))
    }
}

/**
 * Same read-type, apply, then flatten pattern as Json.cgObject, routed to createAnimation.
 */
val Json.animation: Result<CGObject.Animation, JsonException>
    get() = ::createAnimation.curry().mp(this.get("type").string).ap(Result.Success(this)).flatten()

/**
 * Forwards a lookup failure with its exception; otherwise decodes the wrapped JSON as an
 * animation.
 */
val Result<Json, JsonException>.animation: Result<CGObject.Animation, JsonException>
    get() {
        return when (this) {
            is Result.Success -> this.value.animation
            is Result.Failure -> Result.Failure(this.exception)
        }
    }

/**
 * Both flags are read without optional here, unlike the default Visibility() used when the whole
 * visibility object is absent. A partial object therefore does not take true for the missing flag.
 */
fun createVisibility(json: Json): Result<CGObject.Visibility, JsonException> =
        { whenUnlighted: Boolean, whenLighted: Boolean -> CGObject.Visibility(whenUnlighted, whenLighted) }.curry().mp(json.get("whenUnlighted").boolean).ap(json.get("whenLighted").boolean)

/**
 * There is no type to dispatch on, so mp applies createVisibility to this JSON inside a Success.
 * That gives a result of a result, which flatten collapses.
 */
val Json.visibility: Result<CGObject.Visibility, JsonException>
    get() = ::createVisibility.curry().mp(Result.Success<Json, JsonException>(this)).flatten()

/**
 * Forwards a lookup failure with its exception; otherwise decodes the wrapped JSON as a
 * visibility.
 */
val Result<Json, JsonException>.visibility: Result<CGObject.Visibility, JsonException>
    get() {
        return when (this) {
            is Result.Success -> this.value.visibility
            is Result.Failure -> Result.Failure(this.exception)
        }
    }
