/*
 * Parses the VR variant of a content description from JSON into VRContent, whose parts each carry
 * display styles, a loop count and optional completion, button, jump and focus actions.
 * createVRContent reads the "parts" array through getPart, which calls the style, mode, action and
 * focus readers in turn. Every reader returns a Result, and the Result-taking overloads pass an
 * earlier failed lookup straight through. Values are combined by currying a constructor and
 * feeding it one Result per parameter with mp and then ap, so each chain must list its readers in
 * the constructor's parameter order.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.TypeMismatchException
import jp.co.torrerix.kaja.boolean
import jp.co.torrerix.kaja.double
import jp.co.torrerix.kaja.int
import jp.co.torrerix.kaja.optional
import jp.co.torrerix.kaja.string
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.flatten
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

/**
 * The first five parameters go straight to Content; the three vals are the VR-specific settings
 * that createVRContent reads.
 */
class VRContent(
    remoteDirectoryUrl: String,
    localDirectoryName: String,
    name: Multilingual<String>,
    buttons: List<Button>,
    alert: Alert?,
    val initialPartSelectable: Boolean,
    val partSelectable: Boolean,
    val parts: List<Part>
) : Content(remoteDirectoryUrl, localDirectoryName, name, buttons, alert) {
    class Part(
        val id: String,
        val resourceName: Multilingual<String>,
        val resourceType: Style,
        val initialVisualStyle: Style,
        val supportedMode: SupportedMode,
        val numberOfLoops: Int,
        val completion: Completion?,
        val button: Button?,
        val jump: Jump?,
        val focuses: List<Focus>?
    ) {
        enum class Style {
            Monocular,
            Binocular
        }

        enum class SupportedMode {
            Monocular,
            Binocular,
            Both
        }

        class Completion(val action: Action)
        class Button(val action: Action)
        class Jump(val action: Action)
        class Focus(
            val point: Point,
            val action: Action,
            val iconType: IconType
        ) {
            /**
             * Both subclasses expose xLeft and xRight, so a caller can take one horizontal
             * position per eye without checking which kind of point it holds; y and allowableAngle
             * are shared by both.
             */
            sealed class Point(val y: Double, val allowableAngle: Double) {
                abstract val xLeft: Double
                abstract val xRight: Double
                /**
                 * A monocular point reports its single x as both xLeft and xRight.
                 */
                class Monocular(val x: Double, y: Double, allowableAngle: Double) : Point(y, allowableAngle) {
                    override val xLeft: Double
                        get() = x
                    override val xRight: Double
                        get() = x
                }

                class Binocular(override val xLeft: Double, override val xRight: Double, y: Double, allowableAngle: Double) : Point(y, allowableAngle)
            }

            /**
             * getIconType matches the JSON text against the constant names through valueOf, not
             * against value; the two are spelled the same here, so changing a value string alone
             * leaves parsing unchanged.
             */
            enum class IconType(val value: String) {
                Play("Play"),
                Pause("Pause"),
                Both("Both"),
                Top("Top"),
                Back("Back"),
                Next("Next"),
                Warp("Warp")
            }
        }
    }
}

fun createVRContent(
  remoteDirectoryUrl: String,
  localDirectoryName: String,
  name: Multilingual<String>,
  buttons: List<Button>,
  alert: Alert?,
  json: Json
): Result<Content, JsonException> {
  // A failed lookup of "parts" is rewrapped with the list type; otherwise every element of the
  // array goes through getPart.
  val parts: Result<List<VRContent.Part>, JsonException> = when (val partsJson = json.get("parts")) {
    is Result.Success -> partsJson.value.list { getPart(it) }
    is Result.Failure -> Result.Failure(partsJson.exception)
  }
  // The curried constructor takes the five shared values directly, then mp and ap supply
  // initialPartSelectable, partSelectable and parts in parameter order; both flags are read
  // through optional with true as the fallback.
  val content = curry(::VRContent)(remoteDirectoryUrl)(localDirectoryName)(name)(buttons)(alert) mp
    json.get("initialPartSelectable").boolean.optional(true) ap
    json.get("partSelectable").boolean.optional(true) ap
    parts
  // Rebuilds the result so that its success type is the declared Content rather than VRContent.
  return when (content) {
    is Result.Success -> Result.Success(content.value)
    is Result.Failure -> Result.Failure(content.exception)
  }
}

// A single x gives a monocular point, xLeft and xRight together give a binocular one.
fun createFocusPoint(x: Double?, xLeft: Double?, xRight: Double?, y: Double, allowableAngle: Double, json: Json): Result<VRContent.Part.Focus.Point, JsonException> =
  if (x != null) {
    // x is checked first, so when x, xLeft and xRight are all present, for example 0.5, 0.1 and
    // 0.9, the result is Monocular(0.5) and the pair is ignored.
    Result.Success(VRContent.Part.Focus.Point.Monocular(x, y, allowableAngle))
  } else if (xLeft != null && xRight != null) {
    Result.Success(VRContent.Part.Focus.Point.Binocular(xLeft, xRight, y, allowableAngle))
  } else {
    // Only one of xLeft and xRight, or none of the three, ends up here; json is used only to name
    // the offending object in the exception.
    Result.Failure(TypeMismatchException(json, "VRContent.Part.Focus.Point"))
  }

/**
 * The readers follow the Part constructor's parameter order; numberOfLoops falls back to 0 through
 * optional, and the four trailing readers also go through optional to fill the nullable fields.
 */
fun getPart(json: Json): Result<VRContent.Part, JsonException> =
  curry(VRContent::Part) mp
    json.get("id").string ap
    json.get("resourceName").multilingual { it.string } ap
    getStyle(json.get("resourceType")) ap
    getStyle(json.get("initialVisualStyle")) ap
    getSupportedMode(json.get("supportedMode")) ap
    json.get("numberOfLoops").int.optional(0) ap
    getCompletion(json.get("completion")).optional ap
    getPartButton(json.get("button")).optional ap
    getJump(json.get("jump")).optional ap
    getFocuses(json.get("focuses")).optional

fun getCompletion(json: Json): Result<VRContent.Part.Completion, JsonException> =
  curry(VRContent.Part::Completion) mp getAction(json.get("action"))

fun getPartButton(json: Json): Result<VRContent.Part.Button, JsonException> =
  curry(VRContent.Part::Button) mp getAction(json.get("action"))

fun getJump(json: Json): Result<VRContent.Part.Jump, JsonException> =
  curry(VRContent.Part::Jump) mp getAction(json.get("action"))

fun getFocus(json: Json): Result<VRContent.Part.Focus, JsonException> =
  curry(VRContent.Part::Focus) mp
    getFocusPoint(json.get("point")) ap
    getAction(json.get("action")) ap
    getIconType(json.get("iconType"))

/**
 * x, xLeft and xRight are optional, while y and allowableAngle are required. The trailing
 * Result.Success(json) feeds json itself in as createFocusPoint's last argument, and flatten
 * merges the Result that createFocusPoint returns into the outer one.
 */
fun getFocusPoint(json: Json): Result<VRContent.Part.Focus.Point, JsonException> =
  (curry(::createFocusPoint) mp
    json.get("x").double.optional ap
    json.get("xLeft").double.optional ap
    json.get("xRight").double.optional ap
    json.get("y").double ap
    json.get("allowableAngle").double ap
    Result.Success(json)).flatten()

/**
 * valueOf is case-sensitive, so "Binocular" parses but "binocular" gives an IllegalValueException
 * carrying the raw string; a node that is not a string gives a TypeMismatchException.
 */
fun getStyle(json: Json): Result<VRContent.Part.Style, JsonException> =
  if (json is Json.String) {
    try {
      Result.Success(VRContent.Part.Style.valueOf(json.value))
    } catch (e: IllegalArgumentException) {
      Result.Failure(IllegalValueException("VRContent.Part.Style", json.value))
    }
  } else {
    Result.Failure(TypeMismatchException(json, "VRContent.Part.Style"))
  }

/**
 * Same scheme as getStyle, accepting only Monocular, Binocular or Both.
 */
fun getSupportedMode(json: Json): Result<VRContent.Part.SupportedMode, JsonException> =
  if (json is Json.String) {
    try {
      Result.Success(VRContent.Part.SupportedMode.valueOf(json.value))
    } catch (e: IllegalArgumentException) {
      Result.Failure(IllegalValueException("VRContent.Part.SupportedMode", json.value))
    }
  } else {
    Result.Failure(TypeMismatchException(json, "VRContent.Part.SupportedMode"))
  }

/**
 * Same scheme as getStyle, applied to the seven IconType names.
 */
fun getIconType(json: Json): Result<VRContent.Part.Focus.IconType, JsonException> =
  if (json is Json.String) {
    try {
      Result.Success(VRContent.Part.Focus.IconType.valueOf(json.value))
    } catch (e: IllegalArgumentException) {
      Result.Failure(IllegalValueException("VRContent.Part.Focus.IconType", json.value))
    }
  } else {
    Result.Failure(TypeMismatchException(json, "VRContent.Part.Focus.IconType"))
  }

/**
 * These Result-taking overloads let getPart and getFocus pass json.get results in directly: a
 * failure is rewrapped with the new type, and a success is handed to the Json overload.
 */
fun getCompletion(result: Result<Json, JsonException>): Result<VRContent.Part.Completion, JsonException> =
  when (result) {
    is Result.Success -> getCompletion(result.value)
    is Result.Failure -> Result.Failure(result.exception)
  }

fun getPartButton(result: Result<Json, JsonException>): Result<VRContent.Part.Button, JsonException> =
  when (result) {
    is Result.Success -> getPartButton(result.value)
    is Result.Failure -> Result.Failure(result.exception)
  }

fun getJump(result: Result<Json, JsonException>): Result<VRContent.Part.Jump, JsonException> =
  when (result) {
    is Result.Success -> getJump(result.value)
    is Result.Failure -> Result.Failure(result.exception)
  }

fun getFocusPoint(result: Result<Json, JsonException>): Result<VRContent.Part.Focus.Point, JsonException> =
  when (result) {
    is Result.Success -> getFocusPoint(result.value)
    is Result.Failure -> Result.Failure(result.exception)
  }

/**
 * Each element of the focuses array is read with getFocus, following the same pass-through
 * pattern.
 */
fun getFocuses(result: Result<Json, JsonException>): Result<List<VRContent.Part.Focus>, JsonException> =
  when (result) {
    is Result.Success -> result.value.list { getFocus(it) }
    is Result.Failure -> Result.Failure(result.exception)
  }

fun getStyle(result: Result<Json, JsonException>): Result<VRContent.Part.Style, JsonException> =
  when (result) {
    is Result.Success -> getStyle(result.value)
    is Result.Failure -> Result.Failure(result.exception)
  }

fun getSupportedMode(result: Result<Json, JsonException>): Result<VRContent.Part.SupportedMode, JsonException> =
  when (result) {
    is Result.Success -> getSupportedMode(result.value)
    is Result.Failure -> Result.Failure(result.exception)
  }

fun getIconType(result: Result<Json, JsonException>): Result<VRContent.Part.Focus.IconType, JsonException> =
  when (result) {
    is Result.Success -> getIconType(result.value)
    is Result.Failure -> Result.Failure(result.exception)
  }

/**
 * Delegates to the action extension on the lookup result.
 */
fun getAction(result: Result<Json, JsonException>): Result<Action, JsonException> = result.action

fun getPart(result: Result<Json, JsonException>): Result<VRContent.Part, JsonException> =
  when (result) {
    is Result.Success -> getPart(result.value)
    is Result.Failure -> Result.Failure(result.exception)
  }
