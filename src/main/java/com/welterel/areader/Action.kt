/*
 * Defines the common base for actions and parses one from JSON. The "type" key is read as an
 * ActionType, and createAction then hands the whole object to the builder for that type. The
 * Result variant passes earlier failures through unchanged.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.flatten
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

abstract class Action

fun createAction(type: ActionType, json: Json): Result<Action, JsonException> {
    // The when is exhaustive over ActionType, so a new enum constant needs a branch here.
    return when (type) {
        ActionType.App -> createAppAction(json)
        ActionType.WebPage -> createWebPageAction(json)
        ActionType.Part -> createPartAction(json)
        ActionType.Player -> createPlayerAction(json)
        ActionType.Alert -> createAlertAction(json)
    }
}

val Result<Json, JsonException>.action: Result<Action, JsonException>
    get() {
        return when (this) {
            is Result.Success -> this.value.action
            is Result.Failure -> Result.Failure(this.exception)
        }
    }

val Json.action: Result<Action, JsonException>
    get() {
        // flatten merges the Result returned by createAction into the outer one.
        return ap(mp(curry(::createAction), get("type").actionType), Result.Success(this)).flatten()
    }
