package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.string
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

/**
 * Action whose only data is the id of the target part.
 */
class PartAction(val partId: String): Action()

/**
 * Reads the JSON key named after the property ("partId").
 */
fun createPartAction(json: Json): Result<Action, JsonException> =
        ::PartAction.curry() mp json.get(PartAction::partId.name).string
