/*
 * Turns a map of Result keys and values into one Result holding a plain map, returning the first
 * Failure met while iterating.
 */
package com.welterel.areader

import jp.co.torrerix.kotres.Result

fun <Key, Value, Ex: Exception> Map<Result<Key, Ex>, Result<Value, Ex>>.sequence(): Result<Map<Key, Value>, Ex> {
    val dest = hashMapOf<Key, Value>()
    for ((key, value) in this) {
        if (key is Result.Failure) {
            return Result.Failure(key.exception!!)
        }
        if (value is Result.Failure) {
            return Result.Failure(value.exception!!)
        }
        dest.put(key.value!!, value.value!!)
    }
    return Result.Success(dest)
}
