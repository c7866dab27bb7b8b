/*
 * Defines an action that shows an alert, optionally followed by another action, and builds it from
 * the "alert" and "action" keys.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.optional
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

/**
 * action can be any Action, including another AlertAction, because it is parsed by the general
 * Json.action dispatcher.
 */
class AlertAction(val alert: Alert, val action: Action?) : Action()

/**
 * Alert comes before action to match the constructor order.
 */
fun createAlertAction(json: Json): Result<Action, JsonException> =
    ::AlertAction.curry().mp(json.get("alert").alert).ap(json.get("action").action.optional)
