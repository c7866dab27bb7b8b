/*
 * Builds content that holds only a single Action read from the "action" key; it never carries
 * buttons.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

class ActionContent(
    remoteDirectoryUrl: String, localDirectoryName: String,
    name: Multilingual<String>, alert: Alert?,
    val action: Action) : Content(remoteDirectoryUrl, localDirectoryName, name, emptyList(), alert) {
}

fun createActionContent(remoteDirectoryUrl: String, localDirectoryName: String,
                        name: Multilingual<String>, alert: Alert?,
                        json: Json): Result<Content, JsonException> {
    // A failing action parse makes the content a Failure, and the re-wrap below widens the success
    // type to Content.
    val result = mp(curry(::ActionContent)(remoteDirectoryUrl)(localDirectoryName)(name)(alert), json["action"].action)
    return when (result) {
        is Result.Success -> Result.Success(result.value)
        is Result.Failure -> Result.Failure(result.exception)
    }
}
