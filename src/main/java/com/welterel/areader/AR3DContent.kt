/*
 * Turns a JSON object describing augmented-reality 3D content into an AR3DContent, with small
 * sealed and enum types for its recognition target, tap events, lighting and selection mode.
 * createAR3DContent reads each key and feeds the results, in constructor parameter order, through
 * a curried constructor with mp and ap, so a Failure in any field makes the whole result a
 * Failure. Nested values are parsed by extension properties that come in pairs: the one on Json
 * does the work, and the one on Result<Json> passes an earlier Failure through unchanged.
 * Polymorphic values read their "type" string first and dispatch on it.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.TypeMismatchException
import jp.co.torrerix.kaja.boolean
import jp.co.torrerix.kaja.double
import jp.co.torrerix.kaja.optional
import jp.co.torrerix.kaja.string
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.flatten
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

/**
 * The fields after the first five are exactly the arguments createAR3DContent supplies, in this
 * order, so reordering or adding one here means changing that ap chain in the same order.
 */
class AR3DContent(
    remoteDirectoryUrl: String, localDirectoryName: String,
    name: Multilingual<String>, buttons: List<Button>, alert: Alert?,
    val target: Target,
    val extraNavigationImageResourceName: Multilingual<String>?,
    val cgObjects: List<CGObject>,
    val arTransformation: Matrix4x4,
    val viewerTransformation: Matrix4x4,
    val minScale: Double,
    val maxScale: Double,
    val event: Event?,
    val lighting: Lighting?,
    val backgroundColor: Color?,
    val contentSelectionType: ContentSelectionType?,
    val sensorComplement: SensorComplement?,
    val action: Action?,
    val navigationMessage: Multilingual<String>?
    ) : Content(remoteDirectoryUrl, localDirectoryName, name, buttons, alert) {
    /**
     * Carries no data and only records that a sensorComplement object was present.
     */
    class SensorComplement {

    }

    /**
     * always defaults to false when the key is missing; see Json.lighting.
     */
    data class Lighting(
        val always: Boolean
    )
    /**
     * Built from JSON by Json.event: the type strings Tap and DoubleTap select the subclass, and
     * action holds the nested Action.
     */
    sealed class Event {
        sealed class Action {
            class Viewer: Action()
            /**
             * identifier is read from the required "identifier" key.
             */
            class Special(val identifier: String): Action()
        }
        class Tap(val action: Action): Event()
        class DoubleTap(val action: Action): Event()
    }
    /**
     * createTarget matches JSON type names against the Java simple names of these subclasses, so
     * renaming a subclass changes which input is accepted.
     */
    sealed class Target {
        /**
         * Parsed by Json.targetMode from the exact constant names; a TexturedRect with no mode
         * gets Black.
         */
        enum class Mode {
            Black,
            White,
            BlackEdge,
            WhiteEdge
        }
        class TexturedRect(val resourceName: Multilingual<String>, val mode: Mode): Target()
        class CodedRect: Target()
        class FeaturePoints(val resourceName: Multilingual<String>): Target()
        class Sensor: Target()
    }
    /**
     * Parsed with valueOf, which matches constant names rather than value; here the two are
     * identical.
     */
    enum class ContentSelectionType(val value: String) {
        Switch("Switch"),
        List("List"),
    }
}

fun createAR3DContent(remoteDirectoryUrl: String, localDirectoryName: String, name: Multilingual<String>, buttons: List<Button>, alert: Alert?, json: Json): Result<Content, JsonException> {
	// Each element of cgObjects is wrapped as a Success so that the Result-side cgObject parser
	// can be reused on list items.
	val parsedCgObjects: Result<List<CGObject>, JsonException> = when (val cgObjects = json["cgObjects"]) {
		is Result.Success -> cgObjects.value.list { Result.Success<Json, JsonException>(it).cgObject }
		is Result.Failure -> Result.Failure(cgObjects.exception)
	}
	// A failed cgObjects parse falls back to an empty list here only to pick the default event.
	// The failure still reaches content through ap(parsedCgObjects).
	val cgObjectsOrEmpty = parsedCgObjects.value ?: emptyList<CGObject>()
	// all is true on an empty list, so empty or failed cgObjects also count as all movies. For
	// example, two movie rects give true, while one movie rect plus any other object gives false.
	val allCgObjectsAreMovies = cgObjectsOrEmpty.all({ it is CGObject.Rect && it.texture is CGObject.Texture.Movie })
	// Content made only of movie rects gets no default double-tap viewer event
	val defaultEvent: AR3DContent.Event? = when (allCgObjectsAreMovies) {
		true -> null
		false -> AR3DContent.Event.DoubleTap(AR3DContent.Event.Action.Viewer())
	}
	// optional keeps absence and JSON null apart: an absent key (null) takes defaultEvent, an
	// explicit null turns events off, and any other value must parse as an Event.
	val parsedEvent: Result<AR3DContent.Event?, JsonException> = when (val event = json["event"].optional) {
		is Result.Success -> when (val value = event.value) {
			null -> Result.Success(defaultEvent)
			is Json.Null -> Result.Success(null)
			else -> value.event
		}
		is Result.Failure -> Result.Failure(event.exception)
	}
	// Unlike event, both an absent key and an explicit null mean no lighting.
	val parsedLighting: Result<AR3DContent.Lighting?, JsonException> = when (val lighting = json["lighting"].optional) {
		is Result.Success -> when (val value = lighting.value) {
			Json.Null, null -> Result.Success(null)
			else -> value.lighting.optional
		}
		is Result.Failure -> Result.Failure(lighting.exception)
	}
	// Arguments follow AR3DContent's constructor order after the five shared ones. Both
	// transformations default to identity, minScale to 0.5 and maxScale to 2.0. The other optional
	// keys become null when absent. Only target and cgObjects are required at this level.
	val content = curry(::AR3DContent)(remoteDirectoryUrl)(localDirectoryName)(name)(buttons)(alert).mp(json["target"].target).ap(json["extraNavigationImageResourceName"].multilingual { it.string }.optional).ap(parsedCgObjects).ap(json["arTransformation"].matrix4x4.optional(Matrix4x4.identity)).ap(json["viewerTransformation"].matrix4x4.optional(Matrix4x4.identity)).ap(json["minScale"].double.optional(0.5)).ap(json["maxScale"].double.optional(2.0)).ap(parsedEvent).ap(parsedLighting).ap(json["backgroundColor"].color.optional).ap(json["contentSelectionType"].contentSelectionType.optional).ap(json["sensorComplement"].sensorComplement.optional).ap(json["action"].action.optional).ap(json["navigationMessage"].multilingual { it.string }.optional)
	// Rebuilt rather than returned directly, so the success type is Content instead of
	// AR3DContent.
	return when (content) {
		is Result.Success -> Result.Success(content.value)
		is Result.Failure -> Result.Failure(content.exception)
	}
}

/**
 * type is the JSON "type" string, compared with each subclass's Java simple name; any other string
 * yields a TypeMismatchException on the whole json.
 */
fun createTarget(type: String, json: Json): Result<AR3DContent.Target, JsonException> {
	val createTexturedRect = AR3DContent.Target::TexturedRect
	val createFeaturePoints = AR3DContent.Target::FeaturePoints
	return when (type == AR3DContent.Target.TexturedRect::class.java.simpleName) {
		true -> {
			val texturedRect = curry(createTexturedRect).mp(json["resourceName"].multilingual { it.string })
			// A missing mode defaults to Black, while a present but unrecognized one fails the
			// whole target.
			val mode: Result<AR3DContent.Target.Mode, JsonException> = when (val targetMode = json["mode"].targetMode.optional) {
				is Result.Success -> Result.Success(targetMode.value ?: AR3DContent.Target.Mode.Black)
				is Result.Failure -> Result.Failure(targetMode.exception)
			}
			texturedRect.ap(mode)
		}
		false -> when (type == AR3DContent.Target.CodedRect::class.java.simpleName) {
			true -> Result.Success(AR3DContent.Target.CodedRect())
			false -> when (type == AR3DContent.Target.FeaturePoints::class.java.simpleName) {
				true -> curry(createFeaturePoints).mp(json["resourceName"].multilingual { it.string })
				false -> when (type == AR3DContent.Target.Sensor::class.java.simpleName) {
					true -> Result.Success(AR3DContent.Target.Sensor())
					false -> Result.Failure(TypeMismatchException(json, "AR3DContent.Target"))
				}
			}
		}
	}
}

/**
 * Reads the "type" string, applies createTarget to it and to this same object, and flatten removes
 * the nested Result that createTarget returns.
 */
val Json.target: Result<AR3DContent.Target, JsonException>
	get() = curry(::createTarget).mp(this["type"].string).ap(Result.Success<Json, JsonException>(this)).flatten()

val Result<Json, JsonException>.target: Result<AR3DContent.Target, JsonException>
	get() = when (this) {
		is Result.Success -> value.target
		is Result.Failure -> Result.Failure(exception)
	}

val Json.targetMode: Result<AR3DContent.Target.Mode, JsonException>
	get() {
		// Matching is exact and case-sensitive; both non-string values and any other text give a
		// TypeMismatchException.
		if (this is Json.String) when (this.value) {
			"Black" -> return Result.Success(AR3DContent.Target.Mode.Black)
			"BlackEdge" -> return Result.Success(AR3DContent.Target.Mode.BlackEdge)
			"White" -> return Result.Success(AR3DContent.Target.Mode.White)
			"WhiteEdge" -> return Result.Success(AR3DContent.Target.Mode.WhiteEdge)
		}
		return Result.Failure(TypeMismatchException(this, "AR3DContent.Target.Mode"))
	}

val Result<Json, JsonException>.targetMode: Result<AR3DContent.Target.Mode, JsonException>
	get() = when (this) {
		is Result.Success -> value.targetMode
		is Result.Failure -> Result.Failure(exception)
	}

val Json.contentSelectionType: Result<AR3DContent.ContentSelectionType, JsonException>
	get() {
		// An unknown string gives IllegalValueException, and a non-string gives
		// TypeMismatchException.
		if (this is Json.String) return try {
			Result.Success(AR3DContent.ContentSelectionType.valueOf(value))
		} catch (e: IllegalArgumentException) {
			Result.Failure(IllegalValueException("AR3DContent.ContentSelectionType", value))
		}
		return Result.Failure(TypeMismatchException(this, "AR3DContent.ContentSelectionType"))
	}

val Result<Json, JsonException>.contentSelectionType: Result<AR3DContent.ContentSelectionType, JsonException>
	get() = when (this) {
		is Result.Success -> value.contentSelectionType
		is Result.Failure -> Result.Failure(exception)
	}

val Json.lighting: Result<AR3DContent.Lighting, JsonException>
	get() {
		val createLighting = AR3DContent::Lighting
		// always is optional and defaults to false; other keys are ignored.
		return curry(createLighting).mp(this["always"].boolean.optional(false))
	}

val Result<Json, JsonException>.lighting: Result<AR3DContent.Lighting, JsonException>
	get() = when (this) {
		is Result.Success -> value.lighting
		is Result.Failure -> Result.Failure(exception)
	}

val Json.sensorComplement: Result<AR3DContent.SensorComplement, JsonException>
	get() {
		// Any JSON object is accepted and its contents are ignored; other JSON kinds fail.
		if (this is Json.Object) return Result.Success(AR3DContent.SensorComplement())
		return Result.Failure(TypeMismatchException(this, "AR3DContent.SensorComplement"))
	}

val Result<Json, JsonException>.sensorComplement: Result<AR3DContent.SensorComplement, JsonException>
	get() = when (this) {
		is Result.Success -> value.sensorComplement
		is Result.Failure -> Result.Failure(exception)
	}

fun createEvent(type: String, json: Json): Result<AR3DContent.Event, JsonException> {
	// Both event kinds require an action object, which eventAction parses.
	if (type == "Tap") return curry(AR3DContent.Event::Tap).mp(json["action"].eventAction)
	if (type == "DoubleTap") return curry(AR3DContent.Event::DoubleTap).mp(json["action"].eventAction)
	return Result.Failure(TypeMismatchException(json, "AR3DContent.Event"))
}

val Json.event: Result<AR3DContent.Event, JsonException>
	get() = curry(::createEvent).mp(this["type"].string).ap(Result.Success<Json, JsonException>(this)).flatten()

val Result<Json, JsonException>.event: Result<AR3DContent.Event, JsonException>
	get() = when (this) {
		is Result.Success -> value.event
		is Result.Failure -> Result.Failure(exception)
	}

fun createEventAction(type: String, json: Json): Result<AR3DContent.Event.Action, JsonException> {
	// Viewer needs no further keys, while Special requires a string identifier.
	if (type == "Viewer") return Result.Success(AR3DContent.Event.Action.Viewer())
	if (type == "Special") return curry(AR3DContent.Event.Action::Special).mp(json["identifier"].string)
	return Result.Failure(TypeMismatchException(json, "AR3DContent.Event.Action"))
}

/**
 * Follows the same two-step pattern as Json.target: the type string first, then the matching
 * constructor.
 */
val Json.eventAction: Result<AR3DContent.Event.Action, JsonException>
	get() = curry(::createEventAction).mp(this["type"].string).ap(Result.Success<Json, JsonException>(this)).flatten()

val Result<Json, JsonException>.eventAction: Result<AR3DContent.Event.Action, JsonException>
	get() = when (this) {
		is Result.Success -> value.eventAction
		is Result.Failure -> Result.Failure(exception)
	}
