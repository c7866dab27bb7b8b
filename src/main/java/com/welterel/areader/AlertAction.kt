package com.welterel.areader

/**
 * Holds an alert plus a nested action that may be null.
 */
class AlertAction(val alert: Alert, val action: Action?) : Action()
