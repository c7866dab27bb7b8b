package com.welterel.areader

/**
 * Action whose only data is the id of the target part.
 */
class PartAction(val partId: String): Action()
