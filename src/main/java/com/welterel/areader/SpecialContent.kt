/*
 * Builds a SpecialContent from content fields the caller already parsed plus two fields read from
 * JSON. A curried constructor is fed the shared fields first, then the "identifier" string, then
 * the parsed resource-name list.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.list
import jp.co.torrerix.kaja.sequence
import jp.co.torrerix.kaja.string
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.Result.Failure
import jp.co.torrerix.kotres.Result.Success
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

class SpecialContent(
        remoteDirectoryUrl: String, localDirectoryName: String, name: Multilingual<String>, buttons: List<Button>, alert: Alert?,
        val identifier: String, val additionalResourceNames: List<Multilingual<String>>
): Content(remoteDirectoryUrl, localDirectoryName, name, buttons, alert)

/**
 * Builds a SpecialContent from the shared content fields plus "identifier" and
 * "additionalResourceNames" read from json. Any missing or mistyped field yields Failure.
 */
fun createSpecialContent(
    remoteDirectoryUrl: String,
    localDirectoryName: String,
    name: Multilingual<String>,
    buttons: List<Button>,
    alert: Alert?,
    json: Json
): Result<Content, JsonException> {
    /**
     * Fixes the five shared content fields, leaving a function that still needs identifier and
     * additionalResourceNames.
     */
    val partialConstructor = curry(::SpecialContent)(remoteDirectoryUrl)(localDirectoryName)(name)(buttons)(alert)
    val identified = partialConstructor mp json["identifier"].string
    /**
     * Each list element is read through multilingual with a string reader, and sequence gathers
     * the element Results into one Result for the whole list.
     */
    val additionalResourceNames = json["additionalResourceNames"].list
        .let {
            when (it) {
                is Success -> it.value.map {
                    multilingual(it) { it.string }
                }.sequence()
                is Failure -> Failure(it.exception)
            }
        }
    /**
     * Re-wraps the Result so its success type widens from SpecialContent to Content, as the return
     * type needs.
     */
    return identified.ap(additionalResourceNames).let {
        when (it) {
            is Success -> Success(it.value)
            is Failure -> Failure(it.exception)
        }
    }
}
