/*
 * Wraps createVisibility as a one-argument function value over JSON and returns its Result
 * unchanged.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result

private object VisibilityCreator : (Json) -> Result<CGObject.Visibility, JsonException> {
	override fun invoke(json: Json) = createVisibility(json)
}
