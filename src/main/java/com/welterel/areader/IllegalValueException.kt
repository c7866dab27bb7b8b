/*
 * Error raised when a value cannot build the field called name.
 */
package com.welterel.areader

import jp.co.torrerix.kaja.JsonException

class IllegalValueException(val name: String, val value: Any, cause: Throwable? = null) :
	JsonException("IllegalValue(unable to create `$name` with value `$value`)", cause)
