/*
 * Builds a Button from a JSON object by reading each field as a Result and feeding the values into
 * curried constructors with mp and ap. The size accepts a width, a height or both, and the JSON
 * object itself is passed along so that a rejected size can report it. Each Result-receiver
 * property forwards a Failure's exception unchanged, so lookups such as this["size"] chain
 * straight into the conversion.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.TypeMismatchException
import jp.co.torrerix.kaja.double
import jp.co.torrerix.kaja.get
import jp.co.torrerix.kaja.optional
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.flatten
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

public data class Button(
        public val upImageResourceName: Multilingual<String>,
        public val downImageResourceName: Multilingual<String>?,
        public val position: Point,
        public val size: Size,
        public val referencePoint: Point,
        public val action: Action?
) {
    public sealed class Size {
        public class Width(public val value: Double): Size()
        public class Height(public val value: Double): Size()
        /**
         * Qualified with the package so that it names the top-level Size type rather than the
         * enclosing sealed class.
         */
        public class Both(public val value: com.welterel.areader.Size): Size()
    }
}

/**
 * Both values must be non-negative to give Both; a single non-negative value gives Width or
 * Height. For example, width 2.0 and no height gives Width(2.0), while width -1.0, or neither
 * value present, gives a TypeMismatchException naming the JSON.
 */
public fun createButtonSize(width: Double?, height: Double?, json: Json): Result<Button.Size, JsonException> = when {
    width != null && height != null && width >= 0 && height >= 0 -> Result.Success(Button.Size.Both(Size(width, height)))
    width != null && height == null && width >= 0 -> Result.Success(Button.Size.Width(width))
    width == null && height != null && height >= 0 -> Result.Success(Button.Size.Height(height))
    else -> Result.Failure(TypeMismatchException(json, "Button.Size"))
}

public val Result<Json, JsonException>.buttonSize: Result<Button.Size, JsonException>
    get() = when (this) {
        is Result.Success -> value.buttonSize
        is Result.Failure -> Result.Failure(exception)
    }

/**
 * The JSON is supplied as the third curried argument, and because createButtonSize itself returns
 * a Result the combined value is nested, which flatten reduces to one level.
 */
public val Json.buttonSize: Result<Button.Size, JsonException>
    get() = ::createButtonSize.curry()
            .mp(this["width"].double.optional)
            .ap(this["height"].double.optional)
            .ap(Result.Success(this))
            .flatten()

public val Result<Json, JsonException>.button: Result<Button, JsonException>
    get() = when (this) {
        is Result.Success -> value.button
        is Result.Failure -> Result.Failure(exception)
    }

// A missing reference point coordinate defaults to 0.5.
public val Json.button: Result<Button, JsonException>
    get() = ::Button.curry()
            .mp(this["upImageResourceName"].multilingual { it.string })
            .ap(this["downImageResourceName"].multilingual { it.string }.optional)
            .ap(this["position"].point)
            .ap(this["size"].buttonSize)
            .ap(::Point.curry().mp(this["referencePoint"]["x"].double.optional(0.5)).ap(this["referencePoint"]["y"].double.optional(0.5)))
            .ap(this["action"].action.optional)
