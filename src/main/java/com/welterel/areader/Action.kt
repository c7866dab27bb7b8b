package com.welterel.areader

/**
 * Base type for all actions. createAction builds one from a JSON object's type field.
 */
abstract class Action
