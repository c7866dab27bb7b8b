/*
 * Error for JSON whose text matches no constant of the named type, keeping the offending JSON.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException

class IllegalTypeNameException(val json: Json, val typeName: String, cause: Throwable? = null) :
	JsonException("IllegalTypeName(Expected $typeName, got ${json})", cause)
