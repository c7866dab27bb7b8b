/*
 * Describes a dialog with multilingual texts and parses it from JSON. title, message and ok are
 * required, cancel is optional and null when absent, and a Failure in any of them fails the whole
 * alert.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.optional
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

data class Alert(
    val title: Multilingual<String>,
    val message: Multilingual<String>,
    val ok: Multilingual<String>,
    val cancel: Multilingual<String>?)

/**
 * Arguments follow the constructor order: title, message, ok, cancel.
 */
val Json.alert: Result<Alert, JsonException>
    get() = ::Alert.curry().mp(
        multilingual(this.get("title")) { it.string }
    ).ap(
        multilingual(this.get("message")) { it.string }
    ).ap(
        multilingual(this.get("ok")) { it.string }
    ).ap(
        multilingual(this.get("cancel")) { cancel -> cancel.string }.optional
    )

val Result<Json, JsonException>.alert: Result<Alert, JsonException>
    get() = when (this) {
        is Result.Success -> this.value.alert
        is Result.Failure -> Result.Failure(this.exception)
    }
