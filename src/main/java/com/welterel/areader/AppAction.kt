/*
 * Turns a JSON object whose "apps" field maps platform keys to lists of app entries into an
 * AppAction, carrying any parse failure through Result. Each entry is built by applying the
 * curried App constructor to parsed fields with mp and ap.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.list
import jp.co.torrerix.kaja.map
import jp.co.torrerix.kaja.optional
import jp.co.torrerix.kaja.sequence
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

class AppAction(val apps: Map<Platform, List<App>>) : Action()

/**
 * Passes an earlier failure through unchanged; only a success is parsed as an app.
 */
val Result<Json, JsonException>.app: Result<App, JsonException>
    get() = when (this) {
        is Result.Success -> this.value.app
        is Result.Failure -> Result.Failure(this.exception)
    }

/**
 * A bad url fails the whole app, while message may be absent.
 */
val Json.app: Result<App, JsonException>
    get() = ::App.curry().mp(
        multilingual(this.get("url")) { it.string }
    ).ap(
        multilingual(this.get("message")) { message -> message.string }.optional
    )

fun createAppAction(json: Json): Result<Action, JsonException> {
    // Parses each platform key's list of apps into a map keyed by Platform
    val toApps = { xs: Map<String, Json> ->
        xs.mapValues { Result.Success<Json, JsonException>(it.value).list.flatMap { it.map { Result.Success<Json, JsonException>(it).app }.sequence() } }
            .mapKeys { Platform.resultOf(it.key) }
            .sequence()
    }
    // Fails unless "apps" parses as a map.
    return ::AppAction.curry().mp(
        json.get("apps").map.flatMap(toApps)
    )
}
