/*
 * Turns a JSON object into a Content subclass. The type field picks a ContentType, and the shared
 * fields are decoded one by one and combined applicatively. createContent then sends them to a
 * per-type factory, which reads any further fields from the same JSON. Every step yields a Result,
 * so a field that fails to decode makes the whole parse a Failure. The Result-receiver overloads
 * pass earlier failures through.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kaja.TypeMismatchException
import jp.co.torrerix.kaja.list
import jp.co.torrerix.kaja.optional
import jp.co.torrerix.kaja.sequence
import jp.co.torrerix.kaja.string
import jp.co.torrerix.kotres.Result
import jp.co.torrerix.kotres.ap
import jp.co.torrerix.kotres.flatten
import jp.co.torrerix.kotres.mp
import jp.co.torrerix.kurry.curry

abstract class Content(
	val remoteDirectoryUrl: String,
	val localDirectoryName: String,
	val name: Multilingual<String>,
	val buttons: List<Button>,
	val alert: Alert?
)

val Json.contentType: Result<ContentType, JsonException>
get() = when (this) {
	is Json.String ->
		try {
			// valueOf matches constant names exactly, so "Movie" succeeds while "movie" throws
			// IllegalArgumentException and is turned into the Failure below.
			Result.Success(ContentType.valueOf(this.value))
		} catch (e: IllegalArgumentException) {
			Result.Failure(IllegalTypeNameException(this, "ContentType"))
		}

	else ->
		Result.Failure(TypeMismatchException(this, "ContentType"))
}


val Result<Json, JsonException>.contentType: Result<ContentType, JsonException>
get() = when (this) {
	is Result.Success ->
		this.value.contentType
	
	is Result.Failure ->
		Result.Failure(this.exception)
}


fun createContent(
	type: ContentType,
	remoteDirectoryUrl: String,
	localDirectoryName: String,
	name: Multilingual<String>,
	buttons: List<Button>,
	alert: Alert?,
	json: Json
): Result<Content, JsonException> = when (type) {
	ContentType.AR3D ->
		createAR3DContent(remoteDirectoryUrl, localDirectoryName, name, buttons, alert, json)

	ContentType.Movie ->
		createMovieContent(remoteDirectoryUrl, localDirectoryName, name, buttons, alert, json)

	ContentType.VR ->
		createVRContent(remoteDirectoryUrl, localDirectoryName, name, buttons, alert, json)

	// Action is the only type whose factory gets no buttons, so any parsed buttons list is dropped
	// for it.
	ContentType.Action ->
		createActionContent(remoteDirectoryUrl, localDirectoryName, name, alert, json)

	ContentType.Special ->
		createSpecialContent(remoteDirectoryUrl, localDirectoryName, name, buttons, alert, json)
}


val Json.content: Result<Content, JsonException>
get() {
	// The whole JSON is passed last so the chosen factory can read type-specific fields. flatten
	// then merges the nested Result that createContent itself returns.
	return curry(::createContent)
		.mp(this["type"].contentType)
		.ap(this["remoteDirectoryUrl"].string)
		.ap(this["localDirectoryName"].string)
		.ap(this["name"].multilingual { it.string })
		.ap(
			// A missing buttons list falls back to an empty one
			this["buttons"].list
				.flatMap { jsons ->
					jsons.map { Result.Success<Json, JsonException>(it).button }.sequence()
				}
				.optional(listOf())
		)
		.ap(this["alert"].alert.optional)
		.ap(Result.Success(this))
		.flatten()
}


val Result<Json, JsonException>.content: Result<Content, JsonException>
get() = when (this) {
	is Result.Success ->
		this.value.content
	
	is Result.Failure ->
		Result.Failure(this.exception)
}
