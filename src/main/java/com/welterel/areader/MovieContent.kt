/*
 * Defines content that plays a per-language resource and builds it from JSON plus fields the
 * caller has already parsed. createMovieContent fixes the shared Content fields first, then fills
 * resourceName and action from the JSON, and returns a Failure if either read fails.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.get
import jp.co.torrerix.kaja.optional
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

/**
 * resourceName holds one name per language. action is nullable.
 */
class MovieContent(remoteDirectoryUrl: String,
                   localDirectoryName: String,
                   name: Multilingual<String>,
                   buttons: List<Button>,
                   alert: Alert?,
                   val resourceName: Multilingual<String>,
                   val action: Action?
) : Content(remoteDirectoryUrl, localDirectoryName, name, buttons, alert)

fun createMovieContent(remoteDirectoryUrl: String,
                       localDirectoryName: String,
                       name: Multilingual<String>,
                       buttons: List<Button>,
                       alert: Alert?,
                       json: Json): Result<Content, JsonException> {
    /**
     * The constructor is curried and given the five shared arguments, which leaves a function
     * awaiting resourceName and then action. The multilingual "resourceName" string is mapped in,
     * and the "action" lookup is then applied through optional, matching the nullable parameter.
     */
    val result = (::MovieContent
            .curry()
            .invoke(remoteDirectoryUrl)
            .invoke(localDirectoryName)
            .invoke(name)
            .invoke(buttons)
            .invoke(alert)
            mp json["resourceName"].multilingual { it.string }) ap (
            Result.Success<Json, JsonException>(json)["action"].action.optional
        )
    /**
     * Rewraps the value so that the Result is typed as the base Content.
     */
    return when (result) {
        is Result.Success -> Result.Success(result.value)
        is Result.Failure -> Result.Failure(result.exception)
    }
}
