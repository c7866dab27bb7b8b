/*
 * Parses JSON into a WebPageAction: a multilingual string url plus externalBrowserForbidden, with
 * false passed to optional as its fallback.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.boolean
import jp.co.torrerix.kaja.optional
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

class WebPageAction(
        val url: Multilingual<String>,
        val externalBrowserForbidden: Boolean): Action()

fun createWebPageAction(json: Json): Result<Action, JsonException> {
    /**
     * mp maps the curried constructor over the url result, and ap then supplies the flag result as
     * the second argument.
     */
    return ap(
        mp(curry(::WebPageAction), multilingual(json["url"]) { it.string }),
        optional(json["externalBrowserForbidden"].boolean, false)
    )
}
