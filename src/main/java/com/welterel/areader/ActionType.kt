/*
 * Names the kinds of Action and parses one from a JSON string. The string must equal a constant
 * name exactly; valueOf ignores value, which matches the names anyway.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.TypeMismatchException
import jp.co.torrerix.kotres.Result

enum class ActionType(val value: String) {
    WebPage("WebPage"),
    App("App"),
    Part("Part"),
    Player("Player"),
    Alert("Alert")
}

val Result<Json, JsonException>.actionType: Result<ActionType, JsonException>
    get() {
        return when (this) {
            is Result.Success -> this.value.actionType
            is Result.Failure -> Result.Failure(this.exception)
        }
    }

val Json.actionType: Result<ActionType, JsonException>
    get() {
        if (this is Json.String) {
            return try {
                Result.Success(ActionType.valueOf(this.value))
            } catch (e: IllegalArgumentException) {
                // A JSON string holding an unknown name gives IllegalTypeNameException, while
                // non-strings fall through to TypeMismatchException.
                Result.Failure(IllegalTypeNameException(this, "ActionType"))
            }
        }

        return Result.Failure(TypeMismatchException(this, "ActionType"))
    }
