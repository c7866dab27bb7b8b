/*
 * Builds a PlayerAction from the JSON string under "controlType". The curried constructor is
 * mapped over the parsed Type, so a missing key, a non-string value or an unknown name leaves a
 * Failure and no action.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.TypeMismatchException
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

class PlayerAction(val controlType: Type): Action() {
    enum class Type(val value: String) {
        Play("Play"),
        Pause("Pause"),
        Both("Both"),
        Close("Close")
    }
}

/**
 * Reads the JSON key "controlType".
 */
fun createPlayerAction(json: Json): Result<Action, JsonException> =
        ::PlayerAction.curry() mp json.get(PlayerAction::controlType.name).controlType

val Json.controlType: Result<PlayerAction.Type, JsonException>
    get() = when (this) {
            is Json.String -> try {
                // Exact, case-sensitive match on the constant name: "Pause" succeeds, "pause"
                // fails.
                Result.Success(PlayerAction.Type.valueOf(value))
            } catch (e: IllegalArgumentException) {
                Result.Failure(IllegalValueException("PlayerAction.Type", value))
            }
            else -> Result.Failure(TypeMismatchException(this, "PlayerActionType"))
        }

/**
 * Runs the conversion only when the key lookup succeeded, so createPlayerAction can chain straight
 * off json.get.
 */
val Result<Json, JsonException>.controlType: Result<PlayerAction.Type, JsonException>
    get() = flatMap { json -> json.controlType }
